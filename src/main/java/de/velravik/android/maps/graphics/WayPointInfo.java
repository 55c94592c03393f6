package de.velravik.android.maps.graphics;

import de.velravik.mobile.maps.utils.Point;

/**
 * Information about a way point.
 * 
 */
public class WayPointInfo {
	/** The position of the way point */
	public Point<Integer> position;

	/** The index of the way point */
	public int index;

	/**
	 * Creates an info object for a way point.
	 *
	 * @param _pt  The point of the way point
	 * @param _index The index of the way point
	 */
	public WayPointInfo(Point<Integer> _pt, int _index) {
		// The point is kept by reference, so later changes to the caller's point show through
		// here.
		position = _pt;
		index = _index;
	}
}
