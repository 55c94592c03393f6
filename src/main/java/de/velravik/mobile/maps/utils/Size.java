package de.velravik.mobile.maps.utils;

public class Size {
	public int width;
	public int height;
}
