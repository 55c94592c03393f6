package de.velravik.android.maps.input;

import android.view.GestureDetector;
import android.view.MotionEvent;

import de.velravik.android.maps.MapView;

/**
 * A double tap zooms in at the tapped point; a confirmed single tap identifies the object there,
 * which reaches the POI click listener.
 */
public class DoubleTapListener implements GestureDetector.OnDoubleTapListener {

	private final MapView mMapViewI;

	public DoubleTapListener(MapView mapViewI) {
		mMapViewI = mapViewI;
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent e) {
		mMapViewI.identifyObject((int) e.getX(), (int) e.getY());
		return true;
	}

	@Override
	public boolean onDoubleTap(MotionEvent e) {
		mMapViewI.zoomIn((int) e.getX(), (int) e.getY());
		return true;
	}

	@Override
	public boolean onDoubleTapEvent(MotionEvent e) {
		return false;
	}
}
