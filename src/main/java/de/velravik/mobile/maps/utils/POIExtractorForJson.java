/*
 * Turns an identification answer into POIs appended to a caller-owned collection, keeping only
 * objects whose layer maps to a category and whose layer name appears in the selector's selection
 * string. The constructor only stores its inputs; extract does the work and may run more than
 * once, adding again each time. A missing "objects" array or a bad object ends the run with false.
 */
package de.velravik.mobile.maps.utils;

import de.velravik.mobile.maps.poi.POI;
import de.velravik.mobile.maps.poi.POICategory;
import de.velravik.mobile.maps.poi.POICategoryManager;
import de.velravik.mobile.maps.poi.POICategorySelector;

import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads the answer of a POI identification, {"objects":[{"layer":..,"name":..,"street":..,
 * "housenumber":..,"zipcode":..,"city":..,"phone":..,"x":..,"y":..}]} with map coordinates in
 * meters, and adds a POI for every object of a selected category.
 */
public class POIExtractorForJson {

	private final String mInput;
	private final Collection<POI> mPOIs;
	private final POICategoryManager mCategories;
	private final POICategorySelector mSelector;

	public POIExtractorForJson(String input, Collection<POI> pois, POICategoryManager categories, POICategorySelector selector) {
		mInput = input;
		mPOIs = pois;
		mCategories = categories;
		mSelector = selector;
	}

	public boolean extract() {
		try {
			JSONArray objects = new JSONObject(mInput).getJSONArray("objects");
			// A layer counts as selected only when its name appears in this string between two
			// commas, so "bank" matches inside ",atm,bank," but not inside ",banks,".
			String selected = mSelector.getIdentificationURL();
			for (int i = 0; i < objects.length(); i++) {
				JSONObject obj = objects.getJSONObject(i);
				String layer = obj.optString("layer", "");
				POICategory category = mCategories.findByLayerName(layer);
				if (category == null || !selected.contains("," + category.getLayerName() + ","))
					continue;
				POI poi = new POI();
				// optString with a null fallback leaves absent text fields null rather than empty.
				poi.setName(obj.optString("name", null));
				poi.setDescription(category.getDescription());
				poi.setStreet(obj.optString("street", null));
				poi.setHouseNumber(obj.optString("housenumber", null));
				poi.setPostCode(obj.optString("zipcode", null));
				poi.setCity(obj.optString("city", null));
				poi.setTelNo(obj.optString("phone", null));
				// x and y are required: getDouble throws when either is missing, the catch then
				// returns false, and POIs added earlier in the loop stay in the collection.
				poi.setGeoPosition((float) obj.getDouble("x"), (float) obj.getDouble("y"));
				mPOIs.add(poi);
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}
