package de.mellalor.android.vbooks.model.book;

import java.io.Serializable;

/**
 * A rectangle on a book page in tenths of a millimetre, measured from the page's bottom-left
 * corner, so top is greater than bottom.
 */
public final class PageArea implements Serializable {

	private static final long serialVersionUID = 3524780514283621590L;

	private final int left;
	private final int top;
	private final int right;
	private final int bottom;

	public PageArea(int left, int top, int right, int bottom) {
		this.left = left;
		this.top = top;
		this.right = right;
		this.bottom = bottom;
	}

	public int left_10th_mm() {
		return left;
	}

	public int top_10th_mm() {
		return top;
	}

	public int right_10th_mm() {
		return right;
	}

	public int bottom_10th_mm() {
		return bottom;
	}
}
