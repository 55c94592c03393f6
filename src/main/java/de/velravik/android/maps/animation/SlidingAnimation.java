/*
 * Turns a fling velocity into a decelerating translation that the map polls frame by frame through
 * sample. slide builds a new TranslateAnimation and starts it at once. The animation's own
 * callbacks keep the running flag up to date and pass start and end on to the
 * SlidingAnimationListener.
 */
package de.velravik.android.maps.animation;

import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;

public class SlidingAnimation implements Animation.AnimationListener, MapAnimation {

	private static final String LOG_TAG = "SlidingAnimation";
	private TranslateAnimation mAnimation;
	private String mMsg = new String();
	private boolean mIsAnimating = false;
	private Transformation mTransformation = new Transformation();
	private SlidingAnimationListener mListener;

	public SlidingAnimation(final SlidingAnimationListener listener) {
		mListener = listener;
	}

	/**
	 * The offset is a fifth of the velocity, spread over a fixed 600 ms. For example, a fling of
	 * 1000 px/s in x moves the map 200 px.
	 */
	protected void createAnimation(float velocityX, float velocityY) {
		float vecfactor = 0.2F;
		float timeFactor = 0.6F;
		float interpolFactor = 2.5F;
		mAnimation = new TranslateAnimation(0, velocityX * vecfactor, 0, velocityY * vecfactor);

		TranslateAnimation anim = mAnimation;
		anim.setInterpolator(new DecelerateInterpolator(interpolFactor));
		anim.setDuration((long) (1000 * timeFactor));
		anim.setRepeatCount(0);
		// initialize resolves the absolute deltas into the values the translation applies, and the
		// 10-pixel sizes do not change absolute deltas.
		anim.initialize(10, 10, 10, 10);
		anim.setAnimationListener(this);
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		stop();
		mListener.onSlidingAnimationEnd(animation);
	}

	@Override
	public void onAnimationRepeat(Animation animation) {}

	@Override
	public void onAnimationStart(Animation animation) {
		mIsAnimating = true;
		mListener.onSlidingAnimationStart(animation);
	}

	public void slide(float velocityX, float velocityY) {
		createAnimation(velocityX, velocityY);
		start();
	}

	public boolean isRunning() {
		return mIsAnimating;
	}

	public Transformation sample() {
		Transformation transformation;
		if (mAnimation != null) {
			// Returns null before the first slide. After that, the same Transformation object is
			// refilled on each call, and the flag tracks whether more frames remain.
			mIsAnimating = mAnimation.getTransformation(AnimationUtils.currentAnimationTimeMillis(), this.mTransformation);
			transformation = this.mTransformation;
		}
		else {
			transformation = null;
		}
		return transformation;
	}

	private void start() {
		mAnimation.start();
		// Sampling once right away fixes the start time at now, which fires onAnimationStart.
		mAnimation.getTransformation(AnimationUtils.currentAnimationTimeMillis(), mTransformation);
	}

	public void stop() {
		mIsAnimating = false;
		mTransformation.setTransformationType(Transformation.TYPE_IDENTITY);
	}

}
