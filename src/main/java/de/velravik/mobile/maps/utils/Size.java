/*
 * Mutable integer width and height; the empty constructor leaves both zero.
 */
package de.velravik.mobile.maps.utils;

public class Size {
	public int width;
	public int height;

	public Size() {
	}

	public Size(int width, int height) {
		this.width = width;
		this.height = height;
	}
}
