package de.mellalor.android.vbooks.infrastructure.utils;

import android.content.Context;

import de.mellalor.android.vbooks.R;
import de.mellalor.android.vbooks.model.book.IndexLetter;

import java.util.Locale;

/**
 * Texts shown for books, sizes and search positions.
 */
public final class StringHelper {

	private static final String[] SIZE_UNITS = { "B", "KB", "MB", "GB", "TB" };

	/**
	 * True when the string holds at least one non-whitespace character.
	 */
	public static boolean hasText(String s) {
		return s != null && s.trim().length() > 0;
	}

	/**
	 * E.g. 1536 gives "1,5 KB"; values below 1024 are whole bytes.
	 */
	public static String getReadableSizeForBytes(long bytes) {
		if (bytes < 1024) {
			return bytes + " " + SIZE_UNITS[0];
		}
		double value = bytes;
		int unit = 0;
		while (value >= 1024 && unit < SIZE_UNITS.length - 1) {
			value /= 1024;
			unit++;
		}
		return String.format(Locale.GERMANY, "%.1f %s", value, SIZE_UNITS[unit]);
	}

	/**
	 * Year, size and expiry date of a book, e.g. "Jahrgang 2014, Größe 12,3 MB, gültig bis 31.12.2015".
	 * A missing year or expiry date is left out.
	 */
	public static String getMetaText(Context context, String year, long size, String expirationDate) {
		StringBuilder sb = new StringBuilder();
		if (hasText(year)) {
			sb.append(context.getString(R.string.year)).append(' ').append(year).append(", ");
		}
		sb.append(getBookSizeText(size, context));
		if (hasText(expirationDate)) {
			sb.append(", ").append(context.getString(R.string.valid_till)).append(' ').append(expirationDate);
		}
		return sb.toString();
	}

	/**
	 * The size in megabytes with one decimal, e.g. "Größe 12,3 MB".
	 */
	public static String getBookSizeText(long size, Context context) {
		return context.getString(R.string.size) + " "
				+ String.format(Locale.GERMANY, "%.1f", size / (1024.0 * 1024.0)) + " "
				+ context.getString(R.string.mbyte);
	}

	/**
	 * The letter at the position of the A-Z index, e.g. 0 gives "A".
	 */
	public static String getAlphabetFromIndex(int index) {
		return IndexLetter.values()[index].getStringValue();
	}

	/**
	 * E.g. "1 bis 5 von 12" for hits 1 to 5 of 12.
	 */
	public static String getSearchPageIndexText(Context context, int firstHit, int lastHit, int totalCount) {
		return firstHit + " " + context.getString(R.string.till) + " " + lastHit + " "
				+ context.getString(R.string.of) + " " + totalCount;
	}
}
