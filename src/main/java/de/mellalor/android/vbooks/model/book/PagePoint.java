package de.mellalor.android.vbooks.model.book;

/**
 * A point on a book page in tenths of a millimetre, measured from the page's bottom-left corner.
 */
public final class PagePoint {

	private final int x;
	private final int y;

	public PagePoint(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public int x_10th_mm() {
		return x;
	}

	public int y_10th_mm() {
		return y;
	}
}
