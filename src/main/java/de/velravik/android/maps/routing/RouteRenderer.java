/*
 * Declares a class whose only member is a constructor that does no work.
 */
package de.velravik.android.maps.routing;

public class RouteRenderer {

	public RouteRenderer()		{
	
	}
	
}
