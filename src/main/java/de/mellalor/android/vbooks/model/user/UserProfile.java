package de.mellalor.android.vbooks.model.user;

import de.mellalor.android.vbooks.model.book.BookType;

/**
 * A kiosk profile: a name and the book type listed for it (null for a profile's own book list).
 * Stored with Gson, which writes the type by its serialized code.
 */
public final class UserProfile {

	private final String name;
	private final BookType bookType;

	public UserProfile(String name, BookType bookType) {
		this.name = name;
		this.bookType = bookType;
	}

	public String name() {
		return name;
	}

	public BookType bookType() {
		return bookType;
	}
}
