package de.velravik.android.maps.input;

import android.content.Context;
import android.view.MotionEvent;

import de.velravik.android.maps.MapView;

/**
 * Dummy implementation of a pinch gesture detector.
 * 
 */
public class DummyPinchGestureDetector implements PinchGestureDetectorI {
	/**
	 * Create a new instance of the pinch gesture detector.
	 * 
	 * @param context The current context
	 * @param mapViewI The map view
	 */
	public DummyPinchGestureDetector(Context context, MapView mapViewI) {
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see de.velravik.android.maps.input.PinchGestureDetectorI#onTouchEvent(android.view.MotionEvent)
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Never consumes an event, so callers continue as if no pinch was seen. The constructor
		// ignores its arguments but must keep the signature that the factory looks up by
		// reflection.
		return false;
	}

}
