package de.velravik.android.maps.input;

import android.content.Context;
import android.graphics.PointF;
import android.view.GestureDetector;
import android.view.MotionEvent;

import de.velravik.android.maps.MapView;
import de.velravik.android.maps.MapViewListener;
import de.velravik.mobile.maps.utils.iwPointF;

/*
 * GestureDetection class extends the standard GestureDetector class of Android Platform. 
 * It reloads the map on unhandled touch releases and notifies the map view listener 
 * about map movement.
 */
public class GestureDetection extends GestureDetector {

	private MapView mMapViewI;

	private iwPointF mTouchPt;

	private float oldDist;

	private static final String LOG_TAG = "GestureDetection";

	private PointF mid;

	private String mMsg = new String();

	// modes
	private static int DRAG = 0;

	private static int ZOOM = 1;

	// modes
	private int mode;

	public GestureDetection(Context ctx, GestureListener gestList, MapView mapViewI) {
		super(gestList);
		mMapViewI = mapViewI;
		mTouchPt = new iwPointF(0, 0);

	}

	@Override
	public boolean onTouchEvent(MotionEvent me) {
		boolean ret = false;
		int action = me.getAction();

		// The platform detector runs first. Only an ACTION_UP that it did not handle triggers a
		// reload, and that event is then reported as handled.
		ret = super.onTouchEvent(me);
		if (!ret) {
			if (action == MotionEvent.ACTION_UP) {
				mMapViewI.reload();
				ret = true;
			}
		}

		// fire event to notify on map movement
		if (action == MotionEvent.ACTION_UP) {
			MapViewListener mvListener = mMapViewI.getListener();
			if (mvListener != null) {
				mvListener.mapMoved();
			}
		}

		return ret;
	}

}
