/*
 * Animates a uniform scale from a start size to a target factor over 400 ms and reports whether it
 * zooms in or out. zoom stores the parameters, builds a new ScaleAnimation and starts it, and the
 * map then polls sample for the current matrix. The start and end callbacks update the running
 * flag and notify the ZoomingAnimationListener. stop drops the animation, so afterwards sample
 * returns null and hasEnded is true.
 */
package de.velravik.android.maps.animation;

import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.Transformation;

public class ZoomingAnimation implements Animation.AnimationListener, MapAnimation {

	private final static String LOG_TAG = "ZoomingAnimation";
	
	public final static byte NO_ZOOM = -1;
	public final static byte ZOOM_IN = 0;
	public final static byte ZOOM_OUT = 1;

	private ScaleAnimation  mAnimation;
    private int mCenterX;
    private int mCenterY;
    private long startTS = 0;
    private final long      DURATION = 400;
    private float mFactor = 1.0f;
    private boolean mIsAnimating = false;
    private Transformation mTransformation = new Transformation();
    private ZoomingAnimationListener mListener;
    private float mFromSize = 1.0f;

	public ZoomingAnimation(final ZoomingAnimationListener listener) {
		mListener = listener;
	}

	public int getCenterX() 
    {
     return mCenterX;   
    }

    public int getCenterY() 
    {
     return mCenterY;   
    }

    public void zoom(int centerX, int centerY, float factor)
    {
    	// Scales from the unchanged size, so zoom(100, 200, 2.0f) animates from 1.0 to 2.0.
    	zoom(centerX, centerY, 1.0f, factor);
    }       
    public void zoom(int centerX, int centerY, float fromSize, float factor) {
		mCenterX = centerX;
		mCenterY = centerY;
		mFactor = factor;
		mFromSize = fromSize;
		mTransformation.setTransformationType(Transformation.TYPE_MATRIX);
		createAnimation();
		start();
	}

    public void cancel()
    {
     // Cancelling a started animation ends it, which runs onAnimationEnd, so this object is
     // stopped and the listener is notified.
     if (mAnimation != null)
       mAnimation.cancel();
    }

    private void createAnimation() {
    	// Both axes use the same values, so the zoom is uniform. The stored center is read back
    	// through getCenterX and getCenterY and is not passed to this animation.
    	mAnimation = new ScaleAnimation(mFromSize, mFactor, mFromSize, mFactor);
    	ScaleAnimation anim = mAnimation;
    	anim.setInterpolator(new DecelerateInterpolator(1.0f));
        anim.setDuration(DURATION);
        anim.setRepeatCount(0);
        anim.setAnimationListener(this);
       
    }

    public void onAnimationStart(Animation animation)
    {
        startTS = getCurrentTimeInMillis();
        mIsAnimating = true;
        mListener.onZoomingAnimationStart(animation, getZoomMode());
    }

    public void onAnimationEnd(Animation animation)
    {
    	stop();
    	byte zoomMode = getZoomMode();
    	mListener.onZoomingAnimationEnd(animation, zoomMode, mFactor);
    }

    public void onAnimationRepeat(Animation animation)
    {
    }
    
    /**
     * Only ZOOM_IN or ZOOM_OUT is returned: a factor of 2.0 gives ZOOM_IN, while 0.5, and also
     * exactly 1.0, give ZOOM_OUT.
     */
    private byte getZoomMode() {
    	if (mFactor > 1.0) {
    		return ZOOM_IN;
    	} else {
    		return ZOOM_OUT;
    	}
    }

    public boolean isRunning()
    {
        return mIsAnimating && (mAnimation != null && !mAnimation.hasEnded());
    }

    public Transformation sample()
    {
        if (mAnimation != null)
        {
            long _currentTS = getCurrentTimeInMillis();
            mIsAnimating = mAnimation.getTransformation(_currentTS, mTransformation);
            
            return mTransformation;
        }
        return null;
    }

    private void start()
    {
        mAnimation.start();
        long _currentTS = getCurrentTimeInMillis();
        mAnimation.getTransformation(_currentTS, mTransformation);
    }

    public void stop()
    {
        mIsAnimating = false;
        mAnimation = null;
    }

    public boolean hasEnded()
    {
        // after stop() the animation is gone, which counts as ended
        return mAnimation == null || mAnimation.hasEnded();
    }
    
    public float getFactor()
    {
        return mFactor;
    }

    /**
     * start and sample both read this clock, so elapsed time is measured from the first frame that
     * start fixes.
     */
    private long getCurrentTimeInMillis()
    {
        return  System.currentTimeMillis();
    }
}
