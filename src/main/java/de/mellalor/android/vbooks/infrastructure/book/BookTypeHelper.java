package de.mellalor.android.vbooks.infrastructure.book;

import de.mellalor.android.vbooks.R;
import de.mellalor.android.vbooks.model.book.BookType;

/**
 * Helper class for {@link BookType} dependent resources and names.
 */
public final class BookTypeHelper {

	/**
	 * Gets the small book logo for a {@link BookType}.
	 * 
	 * @param type
	 *            {@link BookType} to get logo.
	 * @return ResId of the small book logo.
	 */
	public static int getBookLogo(BookType type) {
		// Default for any type without its own case, including POD.
		int iconId = R.drawable.logo_klein_all;

		// Switching on a null enum throws NullPointerException.
		switch (type) {
		case GS:
			iconId = R.drawable.logo_klein_gs;
			break;
		case GSR:
			iconId = R.drawable.logo_klein_gsr;
			break;
		case TB:
			iconId = R.drawable.logo_klein_tb;
			break;
		case OE:
			iconId = R.drawable.logo_klein_oe;
			break;
		case POD_GS:
			iconId = R.drawable.logo_klein_gs_pod;
			break;
		case POD_TB:
			iconId = R.drawable.logo_klein_tb_pod;
			break;
		case POD_OE:
			iconId = R.drawable.logo_klein_oe_pod;
			break;
		case POD_ML:
			iconId = R.drawable.logo_klein_ml_pod;
			break;
		case POD_MCD:
			iconId = R.drawable.logo_klein_mcd_pod;
			break;
		}

		return iconId;
	}

	/**
	 * Gets the background color resource for a {@link BookType}.
	 * 
	 * @param type
	 *            {@link BookType} to get the background color for.
	 * @return ResId of the background color.
	 */
	public static int getBackgroundColor(BookType type) {
		// GS, GSR, POD_GS and any unlisted type keep this color.
		int color = R.color.color_gs;

		switch (type) {
		case TB:
		case POD_TB: {
			color = R.color.color_tb;
		}
			break;
		case OE:
		case POD_OE:
			color = R.color.color_oetb;
			break;
		case POD_ML:
		case POD_MCD:
			// This is the last case, so no break is needed to stop at the switch end.
			color = R.color.white;
		}

		return color;
	}

	/**
	 * Gets the short name for a {@link BookType}.
	 * 
	 * @param type
	 *            {@link BookType} to get the short name for the type.
	 * @return Short name for the {@link BookType}.
	 */
	public static String getTextForBookType(BookType type) {
		// Types not listed, such as POD, yield an empty string.
		String booktype = "";

		switch (type) {
		case GS:
			booktype = "GS";
			break;
		case GSR:
			booktype = "GSR";
			break;
		case TB:
			booktype = "TB";
			break;
		case OE:
			// OE maps to "OETB"; getBookTypeForText maps it back to OE.
			booktype = "OETB";
			break;
		case POD_GS:
			booktype = "POD_GS";
			break;
		case POD_TB:
			booktype = "POD_TB";
			break;
		case POD_OE:
			booktype = "POD_OE";
			break;
		case POD_ML:
			booktype = "POD_ML";
			break;
		case POD_MCD:
			booktype = "POD_MCD";
			break;
		}

		return booktype;
	}

	/**
	 * Gets the {@link BookType} for its short name.
	 * 
	 * @param type
	 *            {@link String} to get the {@link BookType} for the type as
	 *            {@link String}.
	 * @return {@link BookType} for the type as {@link String}.
	 */
	public static BookType getBookTypeForText(String type) {
		BookType booktype = null;

		if (type.equals("GS")) {
			booktype = BookType.GS;
		} else if (type.equals("GSR")) {
			booktype = BookType.GSR;
		} else if (type.equals("TB")) {
			booktype = BookType.TB;
		} else if (type.equals("OETB") || type.equals("OE")) {
			booktype = BookType.OE;
		} else if (type.equals("POD_GS")) {
			booktype = BookType.POD_GS;
		} else if (type.equals("POD_TB")) {
			booktype = BookType.POD_TB;
		} else if (type.equals("POD_OE")) {
			booktype = BookType.POD_OE;
		} else if (type.equals("POD_ML")) {
			booktype = BookType.POD_ML;
		} else if (type.equals("POD_MCD")) {
			booktype = BookType.POD_MCD;
		}

		return booktype;
	}

	/**
	 * Gets the full name for a {@link BookType}.
	 * 
	 * @param type
	 *            {@link BookType} to get the full name for.
	 * @return Full name for the {@link BookType}.
	 */
	public static String getTypeFullName(BookType type) {
		String fullName = "";
		switch (type) {
		case GS:
			fullName = "Gelbe Seiten";
			break;
		case GSR:
			fullName = "Gelbe Seiten Regional";
			break;
		case TB:
			fullName = "Das Telefonbuch";
			break;
		case OE:
			// Unicode escape for the umlaut keeps the source ASCII-only.
			fullName = "Das \u00d6rtliche";
			break;
		case POD_GS:
			fullName = "Gelbe Seiten - Print On Demand";
			break;
		case POD_TB:
			fullName = "Das Telefonbuch - Print On Demand";
			break;
		case POD_OE:
			fullName = "Das \u00d6rtliche - Print On Demand";
			break;
		case POD_ML:
			fullName = "myLocal - Print On Demand";
			break;
		case POD_MCD:
			fullName = "Multi Channel Directory - Print On Demand";
			break;
		}

		return fullName;
	}
}
