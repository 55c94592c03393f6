/*
 * Notified by SlidingAnimation when a slide begins, and again after it has ended and been stopped.
 */
package de.velravik.android.maps.animation;

import android.view.animation.Animation;

public interface SlidingAnimationListener {

	public void onSlidingAnimationStart(final Animation animation);
	
	public void onSlidingAnimationEnd(final Animation animation);
}
