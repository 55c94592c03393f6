package de.velravik.android.maps.input;

import android.view.MotionEvent;

import de.velravik.android.maps.MapView;
import de.velravik.android.maps.graphics.MapRenderingEngine;

/**
 * This class provides the functionality to control the map using trackball.
 * 
 */
public class TrackballController {

	/**
	 * Debugging tag.
	 */
	private static final String LOG_TAG = "MapViewCamera";

	/**
	 * This is only for debugging.
	 */
	private String mMsg = new String();

	/**
	 * MapViewI interface, holds reference to API.
	 */
	private MapView mMapViewI;

	/**
	 * The map rendering engine performing the movement.
	 */
	private MapRenderingEngine mMapRenderingEngine;

	 // Scaling factor for translating a sensed trackball move into a move in pixels
	private float mMoveScale = 50f;

	/**
	 * The move scale can be tuned at runtime. It multiplies every trackball movement in onMove.
	 */
	public float getMMoveScale() {
		return mMoveScale;
	}

	public void setMMoveScale(float moveScale) {
		this.mMoveScale = moveScale;
	}

	/**
	 * Constructs a new trackball controller.
	 * 
	 * @param mapViewI
	 *            the map view interface reference
	 * @param mapRenderingEngine
	 *            the map rendering engine
	 */
	public TrackballController(MapView mapViewI, MapRenderingEngine mapRenderingEngine) {
		mMapViewI = mapViewI;
		mMapRenderingEngine = mapRenderingEngine;
	}

	/**
	 * This method handles trackball events.
	 * 
	 * @param event
	 *            the event to be handled
	 * 
	 * @return true if the event has been recognized
	 */
	public boolean onTrackballEvent(MotionEvent event) {
		// Only down, up and move are claimed. Every other action returns false so it can be
		// handled elsewhere.
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			onDown(event);
			break;
		case MotionEvent.ACTION_UP:
			onUp(event);
			break;
		case MotionEvent.ACTION_MOVE:
			onMove(event);
			break;
		default:
			return false;
		}

		return true;
	}

	/**
	 * Handles a trackball press. Does nothing.
	 * 
	 * @param event
	 *            The event to be handled
	 */
	private void onDown(MotionEvent event) {
	}

	/**
	 * Moves the map, or lets it slide on large trackball movements.
	 * 
	 * @param event
	 *            The event to be handled
	 */
	private void onMove(MotionEvent event) {
		float scale = getMMoveScale();
		// Trackball event coordinates are relative movements. Multiplying by the move scale turns
		// them into pixels, e.g. 0.4 × 50 = 20.
		float differenceX = event.getX() * scale;
		float differenceY = event.getY() * scale;

		// estimate vector length
		float estimatedVectorLength = getVectorLengthEstimated(differenceX,
				differenceY);
		// threshold for detecting unit change to sliding motion
		if (estimatedVectorLength < 1000) {
			// Below the threshold the map shifts directly. The cast truncates toward zero, so 20.9
			// moves 20 pixels.
			mMapViewI.move((int) differenceX, (int) differenceY);
			// The reload follows every direct move so the map redraws at the new position.
			mMapViewI.reload();
		} else {
			// set start velocity for sliding
			float minSpeed = 0;
			float maxSpeed = 30f;
			float speedLevel = maxSpeed + minSpeed;
			// speedLevel is always 30 here, so a scaled move of 1200 starts a slide at 36000.
			float startSpeedX = differenceX * speedLevel;
			float startSpeedY = differenceY * speedLevel;

			mMapViewI.slide(startSpeedX, startSpeedY);
		}
	}

	/**
	 * Handles a trackball release. Does nothing.
	 * 
	 * @param event
	 *            The event to be handled
	 */
	private void onUp(MotionEvent event) {
	}

	/**
	 * @return estimated vector length
	 */
	private float getVectorLengthEstimated(float deltaX, float deltaY) {
		// Uses the larger of the two absolute components as the length, e.g. (-1200, 300) gives
		// 1200. This is cheaper than a square root.
		float vectorLength = Math.abs(deltaY);
		if (Math.abs(deltaX) > vectorLength) {
			vectorLength = Math.abs(deltaX);
		}

		return vectorLength;
	}
}
