/*
 * Builds map POIs whose marker image depends on the book type, decoding five pin bitmaps once in
 * the constructor so every POI of a type shares the same Bitmap. Print-on-demand types use the pin
 * of their base type, and POD_MCD uses the POD_ML pin.
 */
package de.mellalor.android.vbooks.gui.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import de.velravik.mobile.maps.poi.POI;
import de.mellalor.android.vbooks.R;
import de.mellalor.android.vbooks.model.book.BookType;

public class PoiHelper {

	private final Bitmap gsBitmap;
	private final Bitmap tbBitmap;
	private final Bitmap oetbBitmap;
	private final Bitmap gsrBitmap;
	private final Bitmap mlBitmap;

	public PoiHelper(Context context) {
		this.gsBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.gs_pin);
		this.tbBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.tb_pin);
		this.oetbBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.oe_pin);
		this.gsrBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.gsr_pin);
		this.mlBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ml_pin);
	}

	/**
	 * Any type without a case here gets a POI with no image set.
	 */
	public POI getPoiForType(BookType type) {
		POI poi = new POI();
		switch (type) {
			case GSR:
				poi.setImage(gsrBitmap);
				break;
			case GS:
			case POD_GS:
				poi.setImage(gsBitmap);
				break;
			case OE:
			case POD_OE:
				poi.setImage(oetbBitmap);
				break;
			case TB:
			case POD_TB:
				poi.setImage(tbBitmap);
				break;
			case POD_MCD:
			case POD_ML:
				poi.setImage(mlBitmap);
				break;
		}
		return poi;
	}

}
