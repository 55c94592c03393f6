package de.mellalor.android.vbooks.model.book;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * A book offered by the kiosk. Subclasses fill the protected fields from the kiosk's book list.
 * Equality is identity, since the kiosk keys its list views by book object.
 */
public class KioskBook {

	protected String id = "";
	protected String title = "";
	protected String year = "";
	protected String expirationDate = "";
	protected BookType type = null;
	protected long zipFileSize = 0;
	protected int version = 0;
	protected URL url = null;
	protected List<BookLocation> locations = new ArrayList<BookLocation>();
	protected String profileName = "";
	protected String country = "";

	protected KioskBook() {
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

	/**
	 * Size of the book's download in bytes.
	 */
	public long getZipFileSize() {
		return zipFileSize;
	}

	public int getVersion() {
		return version;
	}

	public URL getUrl() {
		return url;
	}

	/**
	 * Never null; empty when the kiosk gave no locations.
	 */
	public List<BookLocation> getLocations() {
		return locations;
	}

	/**
	 * Name of the user profile the book was listed for.
	 */
	public String getProfileName() {
		return profileName;
	}

	public String getCountry() {
		return country;
	}
}
