/*
 * Represents one downloaded book by its id. Page files and the page count are located through
 * StorageUtils paths. Every lookup, index and search call is passed straight to the
 * BookDatabaseHelper that open creates. open must succeed before close or any database-backed
 * method, because databaseHelper stays null until then and those calls would throw
 * NullPointerException.
 */
package de.mellalor.android.vbooks.model.book;

import android.content.Context;

import de.mellalor.android.vbooks.infrastructure.book.BookDatabaseHelper;
import de.mellalor.android.vbooks.infrastructure.book.DatabaseOpenException;
import de.mellalor.android.vbooks.infrastructure.storage.StorageUtils;
import de.mellalor.android.vbooks.infrastructure.utils.Pair;

import java.util.List;
import java.util.Map;

public final class Book {

	private final String bookId;
	private int pageCount = 0;
	private BookDatabaseHelper databaseHelper = null;

	public Book(String bookId) {
		this.bookId = bookId;
	}

	public void open(Context context) throws BookOpenException {
		try {
			// The database file is <books path><id>/<id>.db.
			String databaseFilePath = StorageUtils.getDbPathByBookId(context, bookId);
			databaseHelper = new BookDatabaseHelper(context, bookId, databaseFilePath);
			databaseHelper.open();
		} catch (DatabaseOpenException e) {
			// The DatabaseOpenException is replaced by a BookOpenException carrying only a fixed
			// message.
			throw new BookOpenException("Could not open book.");
		}
	}

	public void close() {
		databaseHelper.close();
	}

	public BookPage getPage(Context context, int pageNumber) {
		// Only the path is built; whether the file exists is not checked here.
		String file = StorageUtils.getStoragePagePath(context, bookId, pageNumber);
		return new BookPage(file, pageNumber);
	}

	public int getPageCount(Context context) {
		// A count of 0 means not yet read, so a book with no page files rescans its pdf folder on
		// every call.
		if (this.pageCount == 0) {
			this.pageCount = StorageUtils.getPagesCount(context, bookId);
		}
		return this.pageCount;
	}

	public String getPassword() {
		return "PDF_PASSWORD_PLACEHOLDER";
	}

	public String getBranchForPage(int pageNumber) {
		return this.databaseHelper.getBranchForPage(pageNumber);
	}

	public String getLocationForPage(int pageNumber) {
		return this.databaseHelper.getLocationForPage(pageNumber);
	}

	public String getPhonePrefixForPage(int pageNumber) {
		return this.databaseHelper.getPhonePrefixForPage(pageNumber);
	}

	public List<Pair<String, Integer>> getBranchesList() {
		return this.databaseHelper.getBranchesList();
	}

	public List<Pair<String, Integer>> getLocationsList() {
		return this.databaseHelper.getLocationsList();
	}

	public Map<IndexLetter, Integer> getIndexForBranches() {
		return this.databaseHelper.getIndexForBranches();
	}

	public Map<IndexLetter, Integer> getIndexForLocation(String location) {
		return this.databaseHelper.getIndexForLocation(location);
	}

	public Map<IndexLetter, Integer> getIndexForLocation(String location, int pageNumber) {
		return this.databaseHelper.getIndexForLocation(location, pageNumber);
	}

	public int getImprintPageNumber() {
		return this.databaseHelper.getImprintPageNumber();
	}

	public int getYearNumber() {
		return this.databaseHelper.getYearNumber();
	}

	public SearchResults search(String searchTerm) {
		return this.databaseHelper.search(searchTerm);
	}

	public List<PageArea> findHitAreasForPage(int pageNumber, final String searchTerm) {
		return this.databaseHelper.findHitAreasForPage(pageNumber, searchTerm);
	}

	public Entry getEntryForHitPoint(int pageNumber, PagePoint point) {
		return this.databaseHelper.getEntryForHitPoint(pageNumber, point);
	}
}
