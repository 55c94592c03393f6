/*
 * Forwards touch events to the platform ScaleGestureDetector, whose PinchGestureListener clamps
 * the map scale factor between 0.1 and 4 and zooms once the pinch ends.
 */
package de.velravik.android.maps.input;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import de.velravik.android.maps.MapView;

public class RealPinchGestureDetector implements PinchGestureDetectorI {
	private ScaleGestureDetector mSGD = null;

	public RealPinchGestureDetector(Context context, MapView mapViewI) {
		mSGD = new ScaleGestureDetector(context, new PinchGestureListener(mapViewI));
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see de.velravik.android.maps.input.PinchGestureDetectorI#onTouchEvent(android.view.MotionEvent)
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The detector's result is returned unchanged.
		return mSGD.onTouchEvent(event);
	}
}
