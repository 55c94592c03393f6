package de.velravik.android.maps.graphics;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import de.velravik.mobile.maps.utils.Point;
import de.velravik.mobile.maps.utils.Size;

/**
 * Information about an image of a waypoint.
 * 
 */
public class WayPointImage {
	/** The waypoint image */
	private Bitmap mBitmap = null;

	/** The size of the drawn image in pixels */
	private Size mBitmapSize = null;

	/** Half of the size of the drawn image */
	private Size mBitmapHalfSize = null;

	/** Reused rectangle for drawing the image */
	private Rect mRect = null;

	/** Paint for the number label */
	private Paint mPaintNumber = null;

	/**
	 * Creates an info object for a waypoint image.
	 *
	 * @param _context The current context
	 * @param _resId The resource ID of the image
	 * @param _width The image width
	 * @param _height The image height
	 * @param _textSize The text size of the image label
	 */
	public WayPointImage(Context _context, int _resId, int _width, int _height,
			int _textSize) {
		// BitmapFactory.decodeResource returns null if the resource cannot be decoded, and this
		// class keeps that null as it is.
		mBitmap = BitmapFactory
				.decodeResource(_context.getResources(), _resId);
		mBitmapSize = new Size(getPxFromDip(_context, _width),
				getPxFromDip(_context, _height));
		// Integer division drops the remainder. For an odd width of 51 the half is 25, so the
		// image spans x-25 to x+26 and reaches one pixel further right (or down).
		mBitmapHalfSize = new Size(mBitmapSize.width / 2, mBitmapSize.height / 2);
		mRect = new Rect();
		mPaintNumber = new Paint();
		mPaintNumber.setColor (Color.rgb(255, 255, 255));
	    mPaintNumber.setStyle( Paint.Style.FILL);
		// The text size is used as raw pixels and is not scaled by density, unlike width and
		// height above.
		mPaintNumber.setTextSize(_textSize);
		mPaintNumber.setTextAlign(Paint.Align.CENTER);
	}

	/**
	 * Converts DIP to pixels.
	 * 
	 * @param _context The current context
	 * @param _dip The DIP value (density independent pixel)
	 * @return The pixel value
	 */
	private int getPxFromDip(Context _context, float _dip) {
		final float scale = _context.getResources().getDisplayMetrics().density;
		// Multiplies by the display density and adds 0.5 before truncating, which rounds to the
		// nearest whole pixel for non-negative input. For example, 33 at density 1.5 gives 49.5 +
		// 0.5, stored as 50.
		return (int) (_dip * scale + 0.5f);
	}

	/**
	 * Measures the bounds of a string drawn with the given paint.
	 *
	 * @param _p The given paint
	 * @param _str The given string
	 * @return The text bounds
	 */
	private Rect getRectOfStr(Paint _p, String _str) {
		Rect _rectTmp = new Rect();
		_p.getTextBounds(_str, 0, _str.length(), _rectTmp);
		return _rectTmp;
	}

	/**
	 * Getter for the image.
	 * 
	 * @return The image
	 */
	public Bitmap getBitmap() {
		return mBitmap;
	}

	/**
	 * Getter for the image size.
	 * 
	 * @return The image size
	 */
	public Size getBitmapSize() {
		return mBitmapSize;
	}

	/**
	 * Getter for half of the image size.
	 * 
	 * @return Half of the image size
	 */
	public Size getBitmapHalfSize() {
		return mBitmapHalfSize;
	}

	/**
	 * Returns a rectangle centered around the given point.
	 *
	 * @param _pt The given point
	 * @return The centered rectangle
	 */
	public Rect getRectCentered(Point<Integer> _pt) {
		// mRect is the same instance on every call and is overwritten each time. Copy it if it
		// must outlive the next call.
		mRect.left = _pt.x - mBitmapHalfSize.width;
		mRect.top = _pt.y - mBitmapHalfSize.height;
		mRect.right = mRect.left + mBitmapSize.width;
		mRect.bottom = mRect.top + mBitmapSize.height;
		return mRect;
	}

	/**
	 * Draws the given bitmap at the given point.
	 *
	 * @param _canvas The current canvas
	 * @param _pt The given point
	 */
	public void drawBitmapToPoint(Canvas _canvas, Point<Integer> _pt) {
		Rect _rect = getRectCentered(_pt);
		// A null source rectangle draws the whole bitmap, scaled to fill the target rectangle. A
		// null paint uses default drawing settings.
		_canvas.drawBitmap(mBitmap, null, _rect, null);
	}

	/**
	 * Draws the given number at the given point.
	 *
	 * @param _canvas The current canvas
	 * @param _pt The given point
	 * @param _num The number to draw
	 */
	public void drawTextToPoint(Canvas _canvas, Point<Integer> _pt, Integer _num) {
		String _numStr = _num.toString();
		Rect _rect = getRectOfStr(mPaintNumber, _numStr);
		// drawText positions the baseline. Adding half the text height moves the digits down so
		// they sit roughly centred vertically on the point, while Align.CENTER centres them
		// horizontally.
		_canvas.drawText(_numStr, _pt.x, _pt.y + _rect.height()/2, mPaintNumber);
	}

	/**
	 * Draws a centered bitmap at the current point with a label.
	 * 
	 * @param _canvas The current canvas
	 * @param _pt The current point
	 * @param _num The label to draw
	 */
	public void drawToPointWithNumber(Canvas _canvas, Point<Integer> _pt, Integer _num) {
		// The bitmap is drawn first so that the number label lands on top of it.
		drawBitmapToPoint(_canvas, _pt);
		drawTextToPoint(_canvas, _pt, _num);
	}
}
