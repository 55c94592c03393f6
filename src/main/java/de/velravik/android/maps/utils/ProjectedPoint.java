package de.velravik.android.maps.utils;

import de.velravik.mobile.maps.utils.iwPointF;

/**
 * Projects a point between WGS84 (longitude in mX, latitude in mY, degrees) and the map
 * coordinates in meters, the spherical Web Mercator projection with R = 6378137 m. Projection
 * types 0 and 2 both use it.
 */
public class ProjectedPoint {

	private static final double R = 6378137.0;
	/** Latitude limit of the square Web Mercator map. */
	private static final double MAX_LAT = 85.05112878;
	private static final double MAX_METERS = Math.PI * R;

	public int mProjectionType = 0;

	private iwPointF mPoint = new iwPointF();
	private boolean mProjected = false;

	public void setPoint(iwPointF point) {
		mPoint = new iwPointF(point.mX, point.mY);
		mProjected = false;
	}

	/**
	 * The projected point after a successful projection, otherwise the point as set.
	 */
	public iwPointF getPoint() {
		return mPoint;
	}

	public boolean isProjected() {
		return mProjected;
	}

	public void projectWGSToMap() {
		double lon = mPoint.mX;
		double lat = mPoint.mY;
		mProjected = false;
		if (!isSupportedType() || Double.isNaN(lon) || Double.isNaN(lat) || Math.abs(lon) > 180.0 || Math.abs(lat) > MAX_LAT)
			return;
		double x = Math.toRadians(lon) * R;
		double y = Math.log(Math.tan(Math.PI / 4.0 + Math.toRadians(lat) / 2.0)) * R;
		mPoint = new iwPointF((float) x, (float) y);
		mProjected = true;
	}

	public void projectMapToWGS() {
		double x = mPoint.mX;
		double y = mPoint.mY;
		mProjected = false;
		if (!isSupportedType() || Double.isNaN(x) || Double.isNaN(y) || Math.abs(x) > MAX_METERS || Math.abs(y) > MAX_METERS)
			return;
		double lon = Math.toDegrees(x / R);
		double lat = Math.toDegrees(2.0 * Math.atan(Math.exp(y / R)) - Math.PI / 2.0);
		mPoint = new iwPointF((float) lon, (float) lat);
		mProjected = true;
	}

	private boolean isSupportedType() {
		return mProjectionType == 0 || mProjectionType == 2;
	}
}
