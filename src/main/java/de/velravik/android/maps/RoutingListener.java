/*
 * Receives the description of a route once a route calculation has finished.
 */
package de.velravik.android.maps;

import de.velravik.android.maps.routing.RouteDescription;

public interface RoutingListener {
	
	public void routingFinished(final RouteDescription routeDescription);
}
