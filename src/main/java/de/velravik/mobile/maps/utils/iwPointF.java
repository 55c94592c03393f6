package de.velravik.mobile.maps.utils;

/**
 * Float point, used for map coordinates in meters and for WGS84 positions (longitude in mX,
 * latitude in mY).
 */
public class iwPointF {
	public float mX;
	public float mY;

	public iwPointF() {
	}

	public iwPointF(float x, float y) {
		set(x, y);
	}

	public void set(float x, float y) {
		mX = x;
		mY = y;
	}

	public void offset(float dx, float dy) {
		mX += dx;
		mY += dy;
	}

	/**
	 * Squared distance, so callers compare it with a squared radius.
	 */
	public double sqDistanceTo(iwPointF other) {
		double dx = (double) other.mX - mX;
		double dy = (double) other.mY - mY;
		return dx * dx + dy * dy;
	}

	@Override
	public String toString() {
		return "(" + mX + "," + mY + ")";
	}
}
