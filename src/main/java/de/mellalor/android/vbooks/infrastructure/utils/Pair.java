package de.mellalor.android.vbooks.infrastructure.utils;

/**
 * Two values; the second can be replaced later, e.g. to extend a range.
 */
public final class Pair<F, S> {

	private final F first;
	private S second;

	private Pair(F first, S second) {
		this.first = first;
		this.second = second;
	}

	public static <F, S> Pair<F, S> create(F first, S second) {
		return new Pair<F, S>(first, second);
	}

	public F getFirst() {
		return first;
	}

	public S getSecond() {
		return second;
	}

	public void setSecond(S second) {
		this.second = second;
	}
}
