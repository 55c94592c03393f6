/*
 * Callbacks for a tap on a point of interest or, by index, on a route waypoint.
 */
package de.velravik.android.maps;

import de.velravik.mobile.maps.poi.POI;

public interface MapViewPOIClickListener {
	
	public void onPOIClicked(POI poi);
	
	public void onWaypointClicked(int index);
}
