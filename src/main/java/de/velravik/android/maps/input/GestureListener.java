package de.velravik.android.maps.input;

import android.view.GestureDetector;
import android.view.MotionEvent;

import de.velravik.android.maps.MapView;

/**
 * Gesture callbacks of the map: a fling lets the map slide on. Dragging is left to the touch
 * controller, which moves the map itself.
 */
public class GestureListener extends GestureDetector.SimpleOnGestureListener {

	private final MapView mMapViewI;

	public GestureListener(MapView mapViewI) {
		mMapViewI = mapViewI;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		// Accepting the down event lets the detector report the rest of the gesture.
		return true;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		mMapViewI.slide(velocityX, velocityY);
		return true;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return false;
	}
}
