package de.velravik.mobile.maps.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * URL encoding in UTF-8.
 */
public class iwURLEncoder {

	public static String encode(String text) {
		try {
			return URLEncoder.encode(text, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return text;
		}
	}

	/**
	 * Keeps the text up to and including the first occurrence of c and encodes the rest, so a
	 * proxied URL after "serverURL=" travels as one parameter value. Text without c is returned
	 * unchanged.
	 */
	public static String encodeAfterChar(String text, char c) {
		int idx = text.indexOf(c);
		if (idx < 0)
			return text;
		return text.substring(0, idx + 1) + encode(text.substring(idx + 1));
	}
}
