/*
 * Holds the values of an installed book. The constructor sets them all once into final fields, and
 * they are read only through getters. The location list is the one field that is copied rather
 * than kept as given.
 */
package de.mellalor.android.vbooks.model.book;

import java.util.ArrayList;
import java.util.List;

/**
 * A book installed in the library, as stored in the app database.
 */
public final class LibraryBook {

	private final String id;
	private final String title;
	private final String year;
	private final String expirationDate;
	private final BookType type;
	private final long size;
	private final int version;
	private final List<BookLocation> locations;
	private final String profileName;
	private final String country;

	/**
	 * A null location list is stored as an empty one, so getLocations never returns null.
	 */
	public LibraryBook(String id, String title, String year, String expirationDate, BookType type, long size,
			int version, List<BookLocation> locations, String profileName, String country) {
		this.id = id;
		this.title = title;
		this.year = year;
		this.expirationDate = expirationDate;
		this.type = type;
		this.size = size;
		this.version = version;
		// Copying here means a caller who later clears or edits its own list leaves this book's
		// locations unchanged.
		this.locations = (locations != null) ? new ArrayList<BookLocation>(locations) : new ArrayList<BookLocation>();
		this.profileName = profileName;
		this.country = country;
	}

	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getYear() {
		return year;
	}

	public String getExpirationDate() {
		return expirationDate;
	}

	public BookType getType() {
		return type;
	}

	public long getSize() {
		return size;
	}

	public int getVersion() {
		return version;
	}

	/**
	 * Returns the book's own copy, not the list that was passed to the constructor.
	 */
	public List<BookLocation> getLocations() {
		return locations;
	}

	public String getProfileName() {
		return profileName;
	}

	public String getCountry() {
		return country;
	}
}
