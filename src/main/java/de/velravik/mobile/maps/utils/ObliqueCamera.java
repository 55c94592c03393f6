/*
 * Value type for a camera position: equals compares all three floats exactly, while hashCode mixes
 * only latitude and longitude, which still gives equal cameras equal hashes.
 */
package de.velravik.mobile.maps.utils;

/**
 * Position of the camera that took an oblique image.
 */
public class ObliqueCamera {
	public float mLatitude;
	public float mLongitude;
	public float mAltitude;

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof ObliqueCamera))
			return false;
		ObliqueCamera other = (ObliqueCamera) obj;
		return other.mLatitude == mLatitude && other.mLongitude == mLongitude && other.mAltitude == mAltitude;
	}

	@Override
	public int hashCode() {
		return Float.floatToIntBits(mLatitude) * 31 + Float.floatToIntBits(mLongitude);
	}
}
