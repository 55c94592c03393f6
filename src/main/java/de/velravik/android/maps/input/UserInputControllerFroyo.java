package de.velravik.android.maps.input;

import android.content.Context;
import android.view.KeyEvent;
import android.view.MotionEvent;

import de.velravik.android.maps.MapView;
import de.velravik.android.maps.graphics.MapRenderingEngine;
import de.velravik.mobile.maps.utils.Point;

/**
 * This class handles the user input in order to e.g. move the
 * map.
 * 
 */
public class UserInputControllerFroyo implements MultiTouchController.MultiTouchObjectCanvas<Object>, UserInputControllerI { 

	/** Debugging tag */
	private static final String LOG_TAG = "UserInputControler";

	/** This is only for debugging. */
	private String mMsg = new String();

	/** MapViewI interface, holds reference to API */
	private MapView mMapViewI;

	/** Renderer */
	private MapRenderingEngine mMapRenderingEngine;

	/** Controller tracking the touch points */
	private MultiTouchController<Object> multiTouchController;

	/** Listener for double taps */
	private DoubleTapListener mDoubleTapListener;

	/**
	 * Handles pinch gestures to zoom in or zoom out of the map.
	 */
	private PinchGestureDetectorI mSGD;

	/** Object that contains methods to receive notifications 
	 * about events that have occurred in the gesture detector. 
	 */
	private GestureDetection mGD;

	/** Controller responsible for map display by movements 
	 * of a trackball. 
	 */
	private TrackballController mTrackballController;

	/** Controller responsible for map display by key events. */
	private KeyboardController mKeyboardController;

	/**
	 * Nothing in this class reads or writes this flag.
	 */
	private boolean isMultiTouch = false;

	/**
	 * The last reference position. Each move is measured from it, and it is reset after each move.
	 */
	private Point<Float> origPt = new Point<Float>();

	// Information about the currently active touch points
	private MultiTouchController.PointInfo mCurTouchPoint = null;

	/**
	 * Set when a move is seen with two points down. It is cleared only on ACTION_UP.
	 */
	private boolean pinchToZoomActive = false;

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
	public UserInputControllerFroyo(Context ctx, MapView mapViewI,
			MapRenderingEngine mapRenderingEngine) {
		mMapViewI = mapViewI;
		mMapRenderingEngine = mapRenderingEngine;

		multiTouchController = new MultiTouchController<Object>(this);
		mDoubleTapListener = new DoubleTapListener(mMapViewI);
		// implement custom pinch event detection class
		mSGD = PinchGestureDetectorFactory.createPinchGestureDetector(ctx, mapViewI);
		// implement custom gesture class
		mGD = new GestureDetection(ctx, new GestureListener(mMapViewI), mMapViewI);
		mGD.setIsLongpressEnabled(false);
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
		// Pending animations are finalized before any touch handling, on every event.
		mMapRenderingEngine.finalizeAnimations();

		// Both detectors see every event before the branches below. mCurTouchPoint is only
		// assigned through this controller's callbacks, so these calls must come before the
		// branches read it.
		mSGD.onTouchEvent(me);
		multiTouchController.onTouchEvent(me);

		// Get the action code of this MotionEvent
		int actionCode = me.getActionMasked();

		// Check which action has occurred
		if (me.getAction() == MotionEvent.ACTION_DOWN) {
			// Set focus to the first touch point
			origPt.set(mCurTouchPoint.getX(), mCurTouchPoint.getY());  
		} else if ((actionCode & MotionEvent.ACTION_POINTER_DOWN) == MotionEvent.ACTION_POINTER_DOWN) {
			// Set focus to middle of pointers to avoid jumping 
			// when pinch to move a second point down
			float mx = (me.getX(0) + me.getX(1))/2;
			float my = (me.getY(0) + me.getY(1))/2;
			// For example, pointers at (100, 200) and (300, 400) give an origin of (200, 300).
			origPt.set(mx, my);
		} else if(me.getAction() == MotionEvent.ACTION_MOVE) {
			// The point count comes from the touch point data recorded by the last multi-touch
			// callback.
			switch (mCurTouchPoint.getNumTouchPoints()) {
			case 1:
				// While a pinch is still active, a single remaining finger does not move the map,
				// which avoids a jump after one finger lifts.
				float offX = origPt.x - mCurTouchPoint.getX();
				float offY = origPt.y - mCurTouchPoint.getY();
				if(!pinchToZoomActive) mMapViewI.move(-offX, -offY);
				break;
			case 2:
				// two points mean pinch to zoom; falls through to move the map
				pinchToZoomActive = true;
			// Three or more points take this path as well but do not set the pinch flag.
			default:
				float offX_ = origPt.x - mCurTouchPoint.getX() ;
				float offY_ = origPt.y - mCurTouchPoint.getY();
				// compute midpoint of the first two touch points as scale focus
				float mX = (mCurTouchPoint.getXs()[0] + mCurTouchPoint.getXs()[1]) / 2;
				// Only the first two points are used, even when more are down.
				float mY = (mCurTouchPoint.getYs()[0] + mCurTouchPoint.getYs()[1]) / 2;
				mMapRenderingEngine.setScaleFocusPoint(new Point<Float>(mX, mY));

				mMapViewI.move(-offX_, -offY_);
				break;
			}

			// Resetting the origin after each move makes the next offset incremental.
			origPt.set(mCurTouchPoint.getX(), mCurTouchPoint.getY());  
		}

		boolean ret;
		// During a pinch the gesture detector is skipped, so no taps or flings fire. The final
		// ACTION_UP therefore skips its reload and mapMoved notification.
		if (!pinchToZoomActive) {
			ret = mGD.onTouchEvent(me);
		} else {
			// Any ACTION_UP ends the pinch, and later events go to the gesture detector again.
			if (me.getAction() == MotionEvent.ACTION_UP) {
				pinchToZoomActive = false;
			}
			// finish handling events if zoom is active
			ret = true;					
		}

		return ret;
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
		// Returns itself so that every touch selects the map as the dragged object.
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
		// Only the touch point data is recorded. The map is never moved from newObjPosAndScale.
		this.touchPointChanged (touchPoint);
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
		// Records the touch point data so that onTouchEvent can read it.
		this.touchPointChanged (touchPoint);
	}

	private void touchPointChanged(MultiTouchController.PointInfo touchPoint) {
		mCurTouchPoint = touchPoint;
	}
}
