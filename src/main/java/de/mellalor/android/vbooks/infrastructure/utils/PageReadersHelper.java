/*
 * Tracks the page currently shown and derives neighbouring page numbers from it, clamped to
 * 1..pagesCount; the page stays -1 until setCurrentPageNoInBook is called.
 */
package de.mellalor.android.vbooks.infrastructure.utils;

public class PageReadersHelper {

	private static final int NOT_INITIALIZED = -1;
	private int currentPageNoInBook = NOT_INITIALIZED;

	public int getNextPageNo(int pagesCount) {
		return getNextPageNo(currentPageNoInBook, pagesCount);
	}

	public int getPreviousPageNo() {
		return getPreviousPageNo(currentPageNoInBook);
	}

	public int getCurrentPageNoInBook() {
		return currentPageNoInBook;
	}

	public void setCurrentPageNoInBook(int visibleItem) {
		this.currentPageNoInBook = visibleItem;
	}

	private int getNextPageNo(int currentPageNo, int pagesCount) {
		// E.g. page 5 of 5 gives 5 and page 3 gives 4, while the unset value -1 gives 0.
		return (currentPageNo < pagesCount) ? (currentPageNo + 1) : pagesCount;
	}

	private int getPreviousPageNo(int currentPageNo) {
		return (currentPageNo > 1) ? (currentPageNo - 1) : 1;
	}
}
