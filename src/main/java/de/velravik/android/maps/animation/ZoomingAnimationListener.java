/*
 * Receives a ZoomingAnimation's zoom direction at start, and the direction plus target factor at
 * end.
 */
package de.velravik.android.maps.animation;

import android.view.animation.Animation;

public interface ZoomingAnimationListener {

	public void onZoomingAnimationStart(final Animation animation,
			final byte zoomMode);
	
	public void onZoomingAnimationEnd(Animation animation, byte zoomMode, float factor);
}
