package de.mellalor.android.vbooks.model.book;

/**
 * The letters of a book's A-Z index, in alphabetical order; the ordinal is the letter's position.
 */
public enum IndexLetter {

	A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W, X, Y, Z;

	public String getStringValue() {
		return name();
	}
}
