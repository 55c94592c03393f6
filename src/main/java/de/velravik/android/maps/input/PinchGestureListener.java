package de.velravik.android.maps.input;

import android.view.ScaleGestureDetector;

import de.velravik.android.maps.MapView;

/*
 * PinchGestureListener implements the OnScaleGestureListener interface from the Android Platform 
 * and overrides relevant events for zoom control on pinch events detected. Needs Android 2.2 
 * Fro-Yo to be used. 
 */
public class PinchGestureListener implements ScaleGestureDetector.OnScaleGestureListener {

	private MapView mMapView = null;

	public PinchGestureListener(MapView mapViewI) {
		mMapView = mapViewI;
	}

	public boolean onScale(ScaleGestureDetector detector) {
		// Accumulates across onScale calls: the stored factor is multiplied by the detector's step
		// factor, then clamped to 0.1 to 4.0. For example, 3.0 × 1.5 = 4.5 becomes 4.0.
		float scale = mMapView.getScaleFactor();
		scale *= detector.getScaleFactor();

		// Don't let the object get too small or too large.
		scale = Math.max(0.1f, Math.min(scale, 4.0f));
		mMapView.setScaleFactor(scale);

		return true;
	}

	public boolean onScaleBegin(ScaleGestureDetector detector) {
		// Returning true accepts every pinch.
		return true;
	}

	public void onScaleEnd(ScaleGestureDetector detector) {
		// The accumulated factor is applied as a zoom only once, when the gesture ends.
		mMapView.zoomByFactor(mMapView.getScaleFactor());
	}
}
