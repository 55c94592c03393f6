package de.mellalor.android.vbooks.model.book;

public final class BookConstants {

	/**
	 * Representation of a page that is not found.
	 */
	public static final int PAGE_NOT_FOUND = -1;
	/**
	 * Null, so a missing entry shows up as null.
	 */
	public static final Entry ENTRY_NOT_FOUND = null;
}
