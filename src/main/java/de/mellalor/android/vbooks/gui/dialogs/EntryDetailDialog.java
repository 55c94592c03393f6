/*
 * Shows an entry's name, address and first phone number above a map that marks the entry's
 * geocoded address. onCreate binds the text views and then calls updateData, which fills them,
 * adds the map view to the layout and starts geocoding. The result callback places one POI chosen
 * by book type, then centres and reloads the map, or shows a short toast when the address could
 * not be located.
 */
package de.mellalor.android.vbooks.gui.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import de.velravik.android.maps.GeoAddress;
import de.velravik.android.maps.GeocoderListener;
import de.velravik.mobile.maps.poi.POI;
import de.mellalor.android.vbooks.R;
import de.mellalor.android.vbooks.gui.views.Map;
import de.mellalor.android.vbooks.gui.views.PoiHelper;
import de.mellalor.android.vbooks.model.book.BookType;
import de.mellalor.android.vbooks.model.book.Entry;

import java.util.List;

public class EntryDetailDialog extends AlertDialog {
	
	private final Entry entry;
	private final Context context;
	private final BookType bookType;
	
	private Map map;
	private TextView title;
	private TextView tel;
	private TextView adr;
	
	private String country = "";
	
	public EntryDetailDialog(Context context, Entry entry, BookType bookType, String country) {
		super(context);
		
		this.entry = entry;
		this.context = context;
		this.bookType = bookType;
		this.country = country;
	}
	
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_detail_view);
		
		title = (TextView) findViewById(R.id.dialog_detail_title);
		adr = (TextView) findViewById(R.id.dialog_detail_address);
		tel = (TextView) findViewById(R.id.dialog_detail_tel);
		
		updateData();
	}
    
	private void updateData() {
		
		title.setText(entry.name());
		adr.setText(entry.address());
		
		List<String> phones = entry.phoneNumbers();
		// With a null or empty list, the phone view keeps whatever text the layout gives it.
		if ((phones != null) && (phones.size() > 0)) {
			tel.setText(entry.phoneNumbers().get(0));
		}
		
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.dialog_detail_map_layout);
		map = Map.getInstance(context);
		// The map's POIs are cleared before the geocoding request, so the callback's marker is the
		// only one this method adds.
		map.removeAllPois();

		layout.addView(map);
		// The address is the geocoding query, and the country passed to the constructor goes with
		// it.
		String query = entry.address();
		Map.startGeocoding(query, country,
							      new GeocoderListener() {					  
									@Override
									public void GeocoderResult(GeoAddress result) {			    				    	
										// For example, an unresolved address adds no marker and
										// only shows the geo_loc_na toast.
										if(result.isGeocoded()){
											// creating poi
											PoiHelper poiHelper = new PoiHelper(context);
											POI poi = poiHelper.getPoiForType(bookType);
											poi.setGeoPositionWGS84(result.getActWGS84PointX(), result.getActWGS84PointY());
											
											map.insertPoi(poi);
											map.setCenter(poi.getGeoPosition());
											map.refreshReload();
										}
										else {
											Toast.makeText(context, R.string.geo_loc_na, Toast.LENGTH_SHORT).show();
										}
									}
		});
	}
}
