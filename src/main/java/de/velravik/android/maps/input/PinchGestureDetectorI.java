/*
 * Pinch detectors receive each touch event; UserInputControllerFroyo ignores the returned flag.
 */
package de.velravik.android.maps.input;

import android.view.MotionEvent;

public interface PinchGestureDetectorI {
	boolean onTouchEvent(MotionEvent event);
}
