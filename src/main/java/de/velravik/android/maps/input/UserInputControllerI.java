/*
 * Common contract of the touch, trackball and key input controllers; the last four methods are the
 * callbacks MultiTouchController makes on the object it tracks.
 */
package de.velravik.android.maps.input;

import android.view.KeyEvent;
import android.view.MotionEvent;

public interface UserInputControllerI {

	boolean onTouchEvent(MotionEvent me);
	boolean onTrackballEvent(MotionEvent me);
	boolean onKeyUp(int keyCode, KeyEvent event);
	/**
	 * Both implementations return themselves here.
	 */
	Object getDraggableObjectAtPoint(MultiTouchController.PointInfo touchPoint);
	void getPositionAndScale(Object obj, MultiTouchController.PositionAndScale objPosAndScaleOut);
	boolean setPositionAndScale(Object obj,
			MultiTouchController.PositionAndScale newObjPosAndScale, MultiTouchController.PointInfo touchPoint);
	void selectObject(Object obj, MultiTouchController.PointInfo touchPoint);

}
