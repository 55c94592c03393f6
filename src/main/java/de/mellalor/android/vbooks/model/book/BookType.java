/*
 * Book kinds that Gson reads and writes as the strings "0" to "9" instead of constant names, so
 * reordering constants keeps the mapping but editing an annotation changes it.
 */
package de.mellalor.android.vbooks.model.book;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public enum BookType {
	
	@SerializedName("0") GS,
	@SerializedName("1") GSR,
	@SerializedName("2") OE,
	@SerializedName("3") TB,
	@SerializedName("4") POD_TB,
	@SerializedName("5") POD_GS,
	@SerializedName("6") POD_OE,
	@SerializedName("7") POD_ML,
	@SerializedName("8") POD_MCD,
	@SerializedName("9") POD,
	;
	
	/**
	 * Returns a new list on each call; POD itself is not included.
	 */
	public static List<BookType> getPODTypes() {
		List<BookType> ret = new ArrayList<BookType>();
		ret.add(POD_GS);
		ret.add(POD_TB);
		ret.add(POD_OE);
		ret.add(POD_ML);
		ret.add(POD_MCD);
		return ret;
	}
}
