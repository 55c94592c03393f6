package de.velravik.mobile.maps.utils;

/**
 * Platform independent tile image.
 */
public interface iwBitmap {
	/**
	 * Releases the image data.
	 */
	void freeData();
}
