/*
 * Mutable pair of public fields; set replaces both, and the empty constructor leaves them null.
 */
package de.velravik.mobile.maps.utils;

/**
 * Generic pair of coordinates.
 */
public class Point<T> {
	public T x;
	public T y;

	public Point() {
	}

	public Point(T x, T y) {
		set(x, y);
	}

	public void set(T x, T y) {
		this.x = x;
		this.y = y;
	}
}
