/*
 * Wraps the shared map instance and redraws it with one POI for each location of each kiosk book,
 * styled by the book type. Each POI carries the book's list index as its ID, so a click listener
 * can map a POI back to its book.
 */
package de.mellalor.android.vbooks.gui.views;

import android.content.Context;
import android.widget.RelativeLayout;

import de.velravik.mobile.maps.poi.POI;
import de.mellalor.android.vbooks.model.book.BookLocation;
import de.mellalor.android.vbooks.model.book.GeoLocation;
import de.mellalor.android.vbooks.model.book.KioskBook;

import java.util.List;

public class KioskMap extends RelativeLayout {

	private final Map map;
	private final PoiHelper poiHelper;

	public KioskMap(Context context) {
		super(context);
		map = Map.getInstance(getContext());
		addView(map);
		poiHelper = new PoiHelper(context);
	}

	public void setPoiClickListener(Map.PoiClickedListener poiClickedListener) {
		if(map != null)
			map.setPoiClickedListener(poiClickedListener);
	}

	public void updateList(List<KioskBook> list) {
		map.removeAllPois();

		for (int i = 0; i < list.size(); i++) {
			KioskBook book = list.get(i);

			List<BookLocation> locs = book.getLocations();

			for (BookLocation loc : locs) {
				POI poi = poiHelper.getPoiForType(book.getType());
				// All locations of one book share the same ID: the book's index in the list.
				poi.setID(i);
				GeoLocation location = loc.geoLocation();
				// Coordinates are stored as strings and parsed here, longitude first; a
				// non-numeric value throws NumberFormatException.
				poi.setGeoPositionWGS84(Float.parseFloat(location.getLongitude()), 
						Float.parseFloat(location.getLatitude()));
				map.insertPoi(poi);
			}
		}
		map.setZoomCenter();
		map.refreshReload();
	}

}
