/*
 * Holds one parsed route: summary text for id, time and distance, the start, destination and
 * bounding extent coordinates, the instruction entries, and the raw result string.
 */
package de.velravik.android.maps.routing;

import java.util.Vector;

public class RouteDescription {

	public String mID; 
	
	public String mTime; 
	public String mDistance; 
	
	public Vector<RoutePoints> mStationPoints;
	
	public float	mStartX;
	public float	mStartY;
	
	public float	mDestinationX;
	public float	mDestinationY;
	
	public float	mExtendMinX;
	public float	mExtendMinY;
	public float	mExtendMaxX;
	public float	mExtendMaxY;
	
	public String   mDescription;
}
