package de.velravik.android.maps.input;

import android.content.Context;
import android.view.KeyEvent;
import android.view.MotionEvent;

import de.velravik.android.maps.MapView;
import de.velravik.android.maps.graphics.MapRenderingEngine;

/**
 * This class handles the user input in order to e.g. move the
 * map.
 * 
 */
public class UserInputController implements UserInputControllerI {

	/** Debugging tag */
	private static final String LOG_TAG = "UserInputControler";

	/** MapViewI interface, holds reference to API */
	private MapView mMapViewI;

	/** Renderer */
	private MapRenderingEngine mMapRenderingEngine;

	/** Listener for gestures */
	private GestureListener mGestureListener;

	/** Listener for double taps */
	private DoubleTapListener mDoubleTapListener;

	/** Gesture detector for touch events */
	private GestureDetection mGD;

	/** Controller for trackball events */
	private TrackballController mTrackballController;

	/** Controller for key events */
	private KeyboardController mKeyboardController;

	/**
	 * Constructs a user input controller.
	 * 
	 * @param ctx
	 *            the current context
	 * @param mapViewI
	 *            the map view interface reference
	 * @param mapRenderingEngine
	 *            the map rendering engine
	 */
	public UserInputController(Context ctx, MapView mapViewI,
			MapRenderingEngine mapRenderingEngine) {
		mMapViewI = mapViewI;
		mMapRenderingEngine = mapRenderingEngine;

		// Both listeners act directly on the same map view that the detectors control.
		mGestureListener = new GestureListener(mMapViewI);
		mDoubleTapListener = new DoubleTapListener(mMapViewI);
		// implement custom gesture class
		mGD = new GestureDetection(ctx, mGestureListener, mMapViewI);
		// With long press disabled, a press held and then moved still produces scroll events
		// instead of a long-press event.
		mGD.setIsLongpressEnabled(false);
		// Double taps go to a separate listener rather than to the gesture listener.
		mGD.setOnDoubleTapListener(mDoubleTapListener);
		mTrackballController = new TrackballController(mMapViewI, mapRenderingEngine);
		mKeyboardController = new KeyboardController(mMapViewI);

	}

	/**
	 * Handle mMapViewI events.
	 * 
	 * @param me
	 *            The event to be handled
	 * 
	 * @return true if the event has been treated
	 */
	public boolean onTouchEvent(MotionEvent me) {
		// Pending animations are finalized before every touch event is handed to the detector.
		mMapRenderingEngine.finalizeAnimations();
		// GestureDetection reports every ACTION_UP as handled, either through the detector or
		// after a reload.
		return mGD.onTouchEvent(me);
	}

	/**
	 * Handles events of trackball. Currently only moving the map is
	 * supported.
	 * 
	 * @param event
	 *            The event to be handled
	 * 
	 * @return true if the event has been treated
	 */
	public boolean onTrackballEvent(MotionEvent event) {
		// Animations are finalized the same way before trackball input as before touch input.
		mMapRenderingEngine.finalizeAnimations();
		return mTrackballController.onTrackballEvent(event);
	}

	/**
	 * Handles events of keyboard.
	 * 
	 * @param keyCode
	 *            the code of the keyboard which has been pushed
	 * @param event
	 *            the event to be handled
	 * 
	 * @return true if the event has been treated
	 */
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return mKeyboardController.onKeyUp(keyCode, event);
	}

	/**
	 * Called by the MultiTouchController system to retrieve the
	 * currently dragged object (if any) at the given touch point. There's no
	 * object dragging in mapview, the map is always moved.
	 *
	 * @param touchPoint The point at which to find a selectable object
	 * @return The currently dragged object (if any) at touchPoint
	 */
	public Object getDraggableObjectAtPoint(MultiTouchController.PointInfo touchPoint) {
		// Returns itself as the only draggable object, so every touch is treated as moving the
		// map.
		return this;
	}

	/**
	 * Called by the MultiTouchController system to retrieve the
	 * current position and scale of the object.
	 * 
	 * @param obj The object for which to retrieve position and scale
	 * @param objPosAndScaleOut Stores the position and scale
	 */
	public void getPositionAndScale(Object obj,	MultiTouchController.PositionAndScale objPosAndScaleOut) {
		// No position or scale is written, so objPosAndScaleOut is left unchanged.
		return;
	}

	/**
	 * Called by the MultiTouchController to set 
	 * position and scale of map to the object. 
	 * 
	 * @param obj The object for which to set position and scale
	 * @param newObjPosAndScale The new position and scale
	 * @param touchPoint The current touch point data
	 *
	 * @return True if the position and zoom was successfully 
	 * applied, False otherwise
	 */
	public boolean setPositionAndScale(Object obj, 
			MultiTouchController.PositionAndScale newObjPosAndScale,
			MultiTouchController.PointInfo touchPoint) {
		// Reports success without applying any position or scale.
		return true;
	}

	/**
	 * Called by the MultiTouchController when an object is selected.
	 *
	 * @param obj The (dragged) object currently being selected
	 * @param touchPoint Contains touch point data regarding whether
	 * the touch point is down or up, along with location of touch point
	 */
	public void selectObject(Object obj, MultiTouchController.PointInfo touchPoint) {
		// Selection changes are ignored here.
		return;
	}
}
