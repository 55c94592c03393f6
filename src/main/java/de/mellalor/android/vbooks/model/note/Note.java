/*
 * Immutable bundle of a note's text and key with the entry name, the position in the book and the
 * id, title and type of that book. Every field is set once by the constructor and only read
 * through getters.
 */
package de.mellalor.android.vbooks.model.note;

import de.mellalor.android.vbooks.model.book.BookType;
import de.mellalor.android.vbooks.model.book.EntryBookPosition;

/**
 * A user note on a book entry, together with the book it belongs to.
 */
public final class Note {

	private final EntryBookPosition bookPosition;
	private final String bookId;
	private final String bookTitle;
	private final BookType bookType;
	private final long noteKey;
	private final String noteText;
	private final String entryName;

	/**
	 * Each argument is stored as given, and none is checked for null or copied.
	 */
	public Note(EntryBookPosition bookPosition, String bookId, String bookTitle, BookType bookType, long noteKey,
			String noteText, String entryName) {
		this.bookPosition = bookPosition;
		this.bookId = bookId;
		this.bookTitle = bookTitle;
		this.bookType = bookType;
		this.noteKey = noteKey;
		this.noteText = noteText;
		this.entryName = entryName;
	}

	public EntryBookPosition getBookPosition() {
		return bookPosition;
	}

	public String getBookId() {
		return bookId;
	}

	public String getBookTitle() {
		return bookTitle;
	}

	public BookType getBookType() {
		return bookType;
	}

	public long getNoteKey() {
		return noteKey;
	}

	public String getNoteText() {
		return noteText;
	}

	public String getEntryName() {
		return entryName;
	}
}
