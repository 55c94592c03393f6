/*
 * Shows a full map for one entry: onCreate places the map in the dialog's layout through
 * Map.getInstance, clears its POIs and geocodes the entry's address within the given country. On
 * success, one POI for the book type is placed at the returned WGS84 point, and the map is centred
 * on it and reloaded. Otherwise a short toast reports that the location is unavailable.
 */
package de.mellalor.android.vbooks.gui.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.RelativeLayout;
import android.widget.Toast;

import de.velravik.android.maps.GeoAddress;
import de.velravik.android.maps.GeocoderListener;
import de.velravik.mobile.maps.poi.POI;
import de.mellalor.android.vbooks.R;
import de.mellalor.android.vbooks.gui.views.Map;
import de.mellalor.android.vbooks.gui.views.PoiHelper;
import de.mellalor.android.vbooks.model.book.BookType;
import de.mellalor.android.vbooks.model.book.Entry;

public class MapDialog extends AlertDialog {

	private Entry entry;
	private Map map;
	private Context mContext;
	private BookType bookType;
	private String country = "";
	
	public MapDialog(Context context, Entry entry, BookType bookType, String country) {
		super(context);
		
		this.entry = entry;
		this.bookType = bookType;
		this.mContext = context;
		this.country = country;
	}
	
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.dialog_map);
		
		RelativeLayout rl = (RelativeLayout) findViewById(R.id.dialog_map_layout);
		
		// Unlike EntryDetailDialog, the layout is handed to getInstance here instead of the map
		// being added with addView.
		map = Map.getInstance(mContext, rl);
		map.removeAllPois();
		
		String query = entry.address();
		Map.startGeocoding(query, country,
							      new GeocoderListener() {					  
									@Override
									public void GeocoderResult(GeoAddress result) {			    				    	
										if(result.isGeocoded()){
											// creating poi
											PoiHelper poiHelper = new PoiHelper(mContext);
											POI poi = poiHelper.getPoiForType(bookType);
											// The POI's position is set from the geocoder's X and
											// Y values before insertion, so the centring uses the
											// same point.
											poi.setGeoPositionWGS84(result.getActWGS84PointX(), result.getActWGS84PointY());
											
											map.insertPoi(poi);
											map.setCenter(poi.getGeoPosition());
											map.refreshReload();
										}
										else {
											Toast.makeText(mContext, R.string.geo_loc_na, Toast.LENGTH_SHORT).show();
										}
									}
		});
	}
}
