/*
 * Holds one route instruction entry: its text fields as strings, plus its coordinate.
 */
package de.velravik.android.maps.routing;

public class RoutePoints {

	
	public String mText;
	public String mSymbol;
	public String mTime;
	public String mDistance;
	
	public float	mPointX;
	public float	mPointY;
}
