package de.mellalor.android.vbooks.gui.views;

/**
 * Callbacks from the book library view. Each carries the id of the affected book.
 */
public interface BookLibraryViewListener {

	/**
	 * @param bookId The bookId of the clicked book.
	 */
	void onSelected(String bookId);

	/**
	 * @param bookId The bookId of the deleted book.
	 */
	void onDelete(String bookId);

}
