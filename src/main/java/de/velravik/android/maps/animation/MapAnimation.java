/*
 * Common contract that lets a map animation be polled frame by frame and stopped.
 */
package de.velravik.android.maps.animation;

import android.view.animation.Transformation;

interface MapAnimation {
	
	public boolean isRunning();
	
	public Transformation sample();
	
	public void stop();
}
