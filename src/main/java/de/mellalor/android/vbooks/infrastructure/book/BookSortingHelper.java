package de.mellalor.android.vbooks.infrastructure.book;

import de.mellalor.android.vbooks.model.book.BookType;
import de.mellalor.android.vbooks.model.book.KioskBook;
import de.mellalor.android.vbooks.model.book.LibraryBook;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Helper to filter lists of books by title or {@link BookType}.
 */
public class BookSortingHelper {

	/**
	 * Captured once at class load, so later changes to the default locale do not affect matching.
	 */
	private static Locale local = Locale.getDefault();

	/**
	 * Search through a list of {@link KioskBook}s for a title
	 * 
	 * @param title
	 *            title to search through the list
	 * @param blist
	 *            list with {@link KioskBook}s to search through
	 * @return list of books whose title contains the text
	 */
	public static List<KioskBook> searchKioskBooksForText(String title,
			List<KioskBook> blist) {
		List<KioskBook> books = new ArrayList<KioskBook>();

		for (KioskBook kb : blist) {
			// Both sides are lowercased with the same locale, so letters that lowercase
			// differently per locale still compare consistently.
			if (kb.getTitle().toLowerCase(local)
					.contains(title.toLowerCase(local))) {
				books.add(kb);
			}
		}
		return books;
	}

	/**
	 * Search through a list of {@link LibraryBook}s for a title
	 * 
	 * @param title
	 *            title to search through the list
	 * @param blist
	 *            list with {@link LibraryBook} to search through
	 * @return list of books whose title contains the text
	 */
	public static List<LibraryBook> searchLibraryBooksForText(String title,
			List<LibraryBook> blist) {
		List<LibraryBook> books = new ArrayList<LibraryBook>();

		for (LibraryBook kb : blist) {
			if (kb.getTitle().toLowerCase(local)
					.contains(title.toLowerCase(local))) {
				books.add(kb);
			}
		}
		return books;
	}

	/**
	 * Search for {@link KioskBook}s of a {@link BookType}.
	 * 
	 * @param type
	 *            {@link BookType} to view
	 * @param blist
	 *            {@linkplain List} of all {@link KioskBook}
	 * @return {@linkplain List} with searched type
	 */
	public static List<KioskBook> searchKioskBooksForType(BookType type,
			List<KioskBook> blist) {
		List<KioskBook> books = new ArrayList<KioskBook>();

		// POD is an umbrella value: it matches every type in getPODTypes(), not books typed
		// exactly POD.
		if (type.equals(BookType.POD)) {
			List<BookType> bookTypes = BookType.getPODTypes();

			for (KioskBook kb : blist) {
				if (bookTypes.contains(kb.getType())) {
					books.add(kb);
				}
			}
		} else {
			for (KioskBook kb : blist) {
				// Enum constants are singletons, so identity comparison is exact.
				if (kb.getType() == type) {
					books.add(kb);
				}
			}
		}

		return books;
	}
}
