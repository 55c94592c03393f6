/*
 * Immutable pairing of a page's PDF file path with its page number, as produced by Book.getPage.
 */
package de.mellalor.android.vbooks.model.book;

public final class BookPage {

	private final String pdfFilePath;
	private final int pageNumber;

	public BookPage(String pdfFilePath, int pageNumber) {
		this.pdfFilePath = pdfFilePath;
		this.pageNumber = pageNumber;
	}

	public String pdfFile() {
		return pdfFilePath;
	}

	public int pageNumber() {
		return pageNumber;
	}
}
