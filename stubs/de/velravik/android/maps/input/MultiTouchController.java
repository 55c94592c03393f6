// Stand-in for the outside multi-touch helper library (MultiTouchController) that the map's input
// code uses; no package registry serves it. Only the members the map calls are here.
package de.velravik.android.maps.input;

import android.view.MotionEvent;

/**
 * Tracks the touch points of a gesture and reports them to a canvas: the object under the first
 * finger is selected on down, moved (and scaled by the finger spread) on move and released on up.
 */
public class MultiTouchController<T> {

	private final MultiTouchObjectCanvas<T> mCanvas;
	private final PointInfo mCurrPt = new PointInfo();
	private final PositionAndScale mStartPos = new PositionAndScale();
	private final PositionAndScale mNewPos = new PositionAndScale();
	private T mSelected;
	private float mStartX, mStartY, mStartSpread;

	public MultiTouchController(MultiTouchObjectCanvas<T> canvas) {
		mCanvas = canvas;
	}

	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getActionMasked();
		mCurrPt.set(event, action);
		if (action == MotionEvent.ACTION_DOWN) {
			mSelected = mCanvas.getDraggableObjectAtPoint(mCurrPt);
			mCanvas.selectObject(mSelected, mCurrPt);
			anchor();
		} else if (action == MotionEvent.ACTION_POINTER_DOWN || action == MotionEvent.ACTION_POINTER_UP) {
			anchor();
		} else if (action == MotionEvent.ACTION_MOVE && mSelected != null) {
			float scale = mStartSpread > 0 && mCurrPt.getSpread() > 0 ? mCurrPt.getSpread() / mStartSpread : 1.0f;
			mNewPos.set(mStartPos.xOff + mCurrPt.getX() - mStartX, mStartPos.yOff + mCurrPt.getY() - mStartY,
					mStartPos.scale * scale);
			mCanvas.setPositionAndScale(mSelected, mNewPos, mCurrPt);
		} else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			mSelected = null;
			mCanvas.selectObject(null, mCurrPt);
		}
		return mSelected != null;
	}

	/** Remembers where the gesture (or the current set of fingers) started. */
	private void anchor() {
		mStartPos.set(0, 0, 1.0f);
		if (mSelected != null)
			mCanvas.getPositionAndScale(mSelected, mStartPos);
		mStartX = mCurrPt.getX();
		mStartY = mCurrPt.getY();
		mStartSpread = mCurrPt.getSpread();
	}

	/** The callbacks of the object being dragged. */
	public interface MultiTouchObjectCanvas<T> {
		T getDraggableObjectAtPoint(PointInfo touchPoint);

		void getPositionAndScale(T obj, PositionAndScale objPosAndScaleOut);

		boolean setPositionAndScale(T obj, PositionAndScale newObjPosAndScale, PointInfo touchPoint);

		void selectObject(T obj, PointInfo touchPoint);
	}

	/** Position and scale of the dragged object. */
	public static class PositionAndScale {
		float xOff, yOff, scale = 1.0f;

		public void set(float xOff, float yOff, float scale) {
			this.xOff = xOff;
			this.yOff = yOff;
			this.scale = scale;
		}
	}

	/** The touch points of one event; x and y are the mean of the fingers still down. */
	public static class PointInfo {
		private float[] xs = new float[0];
		private float[] ys = new float[0];
		private int numPoints;
		private float x, y;

		void set(MotionEvent event, int action) {
			int count = event.getPointerCount();
			int skip = action == MotionEvent.ACTION_POINTER_UP ? event.getActionIndex() : -1;
			xs = new float[count];
			ys = new float[count];
			numPoints = 0;
			x = y = 0;
			for (int i = 0; i < count; i++) {
				if (i == skip)
					continue;
				xs[numPoints] = event.getX(i);
				ys[numPoints] = event.getY(i);
				x += xs[numPoints];
				y += ys[numPoints];
				numPoints++;
			}
			if (numPoints > 0) {
				x /= numPoints;
				y /= numPoints;
			}
		}

		public float getX() {
			return x;
		}

		public float getY() {
			return y;
		}

		public int getNumTouchPoints() {
			return numPoints;
		}

		public float[] getXs() {
			return xs;
		}

		public float[] getYs() {
			return ys;
		}

		float getSpread() {
			if (numPoints < 2)
				return 0;
			float dx = xs[1] - xs[0], dy = ys[1] - ys[0];
			return (float) Math.sqrt(dx * dx + dy * dy);
		}
	}
}
