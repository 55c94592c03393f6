package de.mellalor.android.vbooks.infrastructure.utils;

public class PdfZoomHelper {
	/**
	 * Original top and bottom coordinates when view pane is not zoomed.
	 */
	private final int origTop, origBottom;
	private int origWidth;
	/**
	 * Current top and left coordinates when pdf view has scroll.
	 */
	private int currentTop, currentLeft;
	/**
	 * -1 means updateCurrent has not run yet, so both conversions pass coordinates through
	 * unchanged.
	 */
	private float currentScaleWidth = -1, currentScale = -1;

	public PdfZoomHelper(int top, int bottom, int width) {
		origTop = top;
		origBottom = bottom;
		origWidth = width;
	}

	/**
	 * Transforms x,y coordinate from canvas to a x,y coordinate frame where the
	 * current pdf's height is mapped to [0; origBottom - origTop].
	 */
	public int[] getPageCoordinate(int x, int y) {
		int[] ret = new int[2];
		if (currentScale < 0)
			ret[1] = y;
		else
			ret[1] = (int) ((y - currentTop) * currentScale);
		if (currentScaleWidth < 0)
			ret[0] = x;
		else
			ret[0] = (int) ((x - currentLeft) * currentScaleWidth);
		return ret;
	}

	public int[] getCanvasCoordinate(int x, int y) {
		int[] ret = new int[2];
		if (currentScale < 0) {
			ret[0] = x;
			ret[1] = y;
		} else {
			// Inverse of getPageCoordinate: divides by the scales, then adds the offsets back.
			ret[0] = (int) ((x / currentScaleWidth) + currentLeft);
			ret[1] = (int) ((y / currentScale) + currentTop);
		}
		return ret;
	}

	/**
	 * Updates the current scale factors and top-left offset for this instance.
	 */
	public void updateCurrent(int left, int top, int bottom, int right) {
		// Original height over current height. With an original height of 1000 and a current one
		// of 2000 the scale is 0.5.
		currentScale = (float) (origBottom - origTop) / (float) (bottom - top);
		currentScaleWidth = ((float) origWidth) / (float) (right - left);
		currentLeft = left;
		currentTop = top;
	}

	public int[] getOrigSize() {
		return new int[] { origWidth, origBottom - origTop };
	}
}
