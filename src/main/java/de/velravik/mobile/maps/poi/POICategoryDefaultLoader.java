/*
 * Fills the category manager passed to the constructor with seven fixed categories, IDs 1 through
 * 7, each using the same text as description and layer name. load always returns true.
 */
package de.velravik.mobile.maps.poi;

/**
 * This default implementation of POICategoryLoader inserts some
 * default POI categories.
 */
public class POICategoryDefaultLoader implements POICategoryLoader {

	private POICategoryManager mPOICatMng;
	// INSTANCES
	public POICategoryDefaultLoader(POICategoryManager poiCatMng) {
		mPOICatMng = poiCatMng;
	}
	
	// ----------------------------------------------------
	// inherited from POICategoryLoader
	// ----------------------------------------------------
	@Override
	public boolean load() {
		boolean res = true;
		
		POICategoryManager mng = mPOICatMng;
		// insert appends without checking for duplicates, so calling load twice lists each ID
		// twice; findByID then returns the first copy.
		mng.insert(new POICategory(1, "Regionalbahnhof", "Regionalbahnhof"));
		mng.insert(new POICategory(2, "Flughafen", "Flughafen"));
		mng.insert(new POICategory(3, "Restaurant", "Restaurant"));
		mng.insert(new POICategory(4, "Parkplatz", "Parkplatz"));
		mng.insert(new POICategory(5, "Hotel", "Hotel"));
		mng.insert(new POICategory(6, "Tankstelle", "Tankstelle"));
		mng.insert(new POICategory(7, "Krankenhaus", "Krankenhaus"));

		return res;
	}
}
