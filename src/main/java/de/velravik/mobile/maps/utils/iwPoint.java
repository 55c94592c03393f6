/*
 * Mutable integer point with value equality on mX and mY. It can serve as a hash key as long as it
 * is not changed while stored.
 */
package de.velravik.mobile.maps.utils;

/**
 * Integer point, used for screen pixels and tile grid positions.
 */
public class iwPoint {
	public int mX;
	public int mY;

	public iwPoint() {
	}

	public iwPoint(int x, int y) {
		set(x, y);
	}

	public void set(int x, int y) {
		mX = x;
		mY = y;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof iwPoint))
			return false;
		iwPoint other = (iwPoint) obj;
		return other.mX == mX && other.mY == mY;
	}

	@Override
	public int hashCode() {
		// For example, (2,3) hashes to 31*2+3 = 65.
		return 31 * mX + mY;
	}

	@Override
	public String toString() {
		return "(" + mX + "," + mY + ")";
	}
}
