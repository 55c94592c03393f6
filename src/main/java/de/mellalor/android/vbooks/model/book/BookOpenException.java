/*
 * Checked exception that Book.open throws when its database cannot be opened; the constructors
 * mirror those of Exception.
 */
package de.mellalor.android.vbooks.model.book;

public final class BookOpenException extends Exception {

	private static final long serialVersionUID = -6260315179440326626L;

	public BookOpenException() {
		super();
	}

	public BookOpenException(String msg) {
		super(msg);
	}

	public BookOpenException(Exception e) {
		super(e);
	}

	public BookOpenException(String msg, Exception e) {
		super(msg, e);
	}
}
