package de.mellalor.android.vbooks.model.book;

/**
 * A page with search hits and the 0-based indexes of its first and last hit among all hits.
 */
public final class ResultPage {

	private final int pageNumber;
	private final int firstHitIndex;
	private final int lastHitIndex;

	public ResultPage(int pageNumber, int firstHitIndex, int lastHitIndex) {
		this.pageNumber = pageNumber;
		this.firstHitIndex = firstHitIndex;
		this.lastHitIndex = lastHitIndex;
	}

	public int pageNumber() {
		return pageNumber;
	}

	public int firstHitIndex() {
		return firstHitIndex;
	}

	public int lastHitIndex() {
		return lastHitIndex;
	}
}
