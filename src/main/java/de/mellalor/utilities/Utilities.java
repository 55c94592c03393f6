package de.mellalor.utilities;

import android.util.Base64;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.Date;
import java.util.HashMap;

import org.apache.http.impl.cookie.DateUtils;

public final class Utilities {

	/**
	 * Codierung der Zeichenketten, die Postparameter darstellen oder in einer URL verwendet werden.
	 */
	public enum Encoding {
		/**
		 * The ordinal is the value exchanged through getValue/forValue, so the constant order must
		 * not change.
		 */
		ISO_8859_1,
		ISO_8859_15,
		UTF_8;
		
		public int getValue() {
			return this.ordinal();
		}
		
		public static Encoding forValue(int value) {
			// A value outside 0..2 throws ArrayIndexOutOfBoundsException.
			return values()[value];
		}
	}
	
	/**
	 * Kodiert eine Zeichenkette für die Übertragung in einer URL mit Hilfe
	 * der im Parameter encoding angegebenen Kodierung.
	 * 
	 * @param value Zu kodierende Zeichenkette.
	 * @param encoding {@link Encoding} der Eingabezeichenkette.
	 * @return Kodierte Zeichenkette {@code value}.
	 */
	public static String url_encode(String value, Encoding encoding) throws UnsupportedEncodingException {
		// Form-style encoding: a space becomes '+', not "%20".
		return URLEncoder.encode(value, charset_name_for_encoding(encoding));
	}
	
	/**
	 * Dekodiert eine URL-kodierte Zeichenkette mit Hilfe
	 * der im Parameter encoding angegebenen Kodierung.
	 * 
	 * @param value Zu dekodierende Zeichenkette.
	 * @param encoding {@link Encoding} der Eingabezeichenkette.
	 * @return Dekodierte Zeichenkette {@code value}.
	 */
	public static String url_decode(String value, Encoding encoding) throws UnsupportedEncodingException {
		// A '+' decodes to a space.
		return URLDecoder.decode(value, charset_name_for_encoding(encoding));
	}	
	
	/**
	 * @return Unix Zeit in Sekunden seit 1970-01-01 00:00:00 UTC.
	 */
	public static long unix_time_seconds() {
		// Integer division truncates, so 1999 ms gives 1 s.
		return System.currentTimeMillis() / 1000;
	}
	
	/**
	 * @return Unix Zeit in Millisekunden seit 1970-01-01 00:00:00 UTC.
	 */
	public static long unix_times_milliseconds() {
		return System.currentTimeMillis();
	}
	
	/**
	 * @return Das Datum des Aufrufzeitpunktes im RFC 1123 Format.
	 */
	public static String current_date_rfc_1123() {
		return DateUtils.formatDate(new Date(System.currentTimeMillis()));
	}
	
	/**
	 * Liefert das {@code byte[]} zur Zeichenkette {@code string_for_byte_array}.
	 * 
	 * @param string_for_byte_array Zeichenkette, für die das Array erzeugt werden soll.
	 * @param encoding Kodierung der Bytes. 
	 * @return byte[]  der übergebenen Zeichenkette {@code string_for_byte_array}
	 */
	public static byte[] bytes_for_string(String string_for_byte_array, String encoding) throws UnsupportedEncodingException {
		return string_for_byte_array.getBytes(encoding);
	}
	
	/**
	 * Liefert den String zu den in {@code encoding} kodierten Bytes.
	 * @param data Bytes eines String mit vorgegebener Kodierung.
	 * @param encoding Kodierung der Bytes.
	 * @return Der aus {@code data} dekodierte {@code String}.
	 */
	public static String string_for_bytes(byte[] data, String encoding) throws UnsupportedEncodingException {
		return new String(data, encoding);
	}
	
	/**
	 * @param data Die Binärdaten, welche mit Base64 kodiert werden sollen.
	 * @return BASE64 kodierte Version von {@code data}.
	 */
	public static String base64_encode(byte[] data) {
		// Base64.DEFAULT appends a trailing newline, which is cut off here.
		String ret = Base64.encodeToString(data, Base64.DEFAULT);
		// DEFAULT also wraps lines at 76 characters. Those inner newlines stay; only the final one
		// is removed.
		return ret.endsWith("\n") ? ret.substring(0, ret.length() - 1) : ret;
	}
	
	/**
	 * @param data Array of bytes as returned by a base64 encoding.
	 * @return Decoded array of bytes.
	 */
	public static byte[] base64_decode(String data) {
		return Base64.decode(data, Base64.DEFAULT);
	}
	
	/**
	 * Liefert die hexadezimale Darstellung des Byte-Arrays {@code hex_flat_array}
	 * als Zeichenkette.
	 * 
	 * @param hex_flat_array {@code byte}-Array, dessen Werte dargestellt werden sollen.
	 * @return Hexadezimale Darstellung von {@code hex_flat_array} als Zeichenkette.
	 */
	public static String hex_string_for_bytes(byte[] hex_flat_array) {	
		StringBuffer string_buffer = new StringBuffer();
		
		for (byte _byte : hex_flat_array) {
			// Formatter prints negative bytes as unsigned, so 10 gives "0a" and -1 gives "ff".
			string_buffer.append(String.format("%02x", _byte));
		}
		
		return string_buffer.toString();
	}
	
	/**
	 * Liefert Zeichensatz-Repräsentation für den gewünschten {@link Encoding}.
	 * @param encoding Bezeichnung des gewünschten Zeichensatzes.
	 * @return Name des Zeichensatzes.
	 */
	public static String charset_name_for_encoding(Encoding encoding) {
		// The static block below maps every constant. A null encoding, or a new constant without
		// an entry, yields null.
		return _charset_names.get(encoding);
	}
	
	/**
	 * @param stream A Stream believed to contain data encoded with the given encoding.
	 * @param encoding The encoding of the stream's data.
	 * @throws IOException
	 */
	public static String string_from_stream(InputStream stream, Encoding encoding) throws IOException
	{ 
		Reader reader;
		// Charset.forName throws an unchecked exception, not IOException, for an unknown name.
		reader = new InputStreamReader(stream, Charset.forName(charset_name_for_encoding(encoding)));
	   
		char[] buffer = new char[1024];
	    StringBuilder string_builder = new StringBuilder();
	    
	    try {
	        while (true) { 
	            // Reads 1024-char chunks until end of stream. Only the first count chars of the
	            // buffer are valid on each pass.
	            int count =reader.read(buffer); 
	            if (count == -1)
	                break; 
	            
	            string_builder.append(buffer, 0, count); 
	        }
	    }
	    finally {
	        // Closing the reader also closes the caller's stream, after a read error too.
	        reader.close(); 
	    }
	    
	    return string_builder.toString(); 
	}
		
	/** PRIVATE **/
	private static HashMap<Encoding, String> _charset_names = new HashMap<Encoding, String>();
	static {
		// Initialize Charset names object.
		_charset_names.put(Encoding.ISO_8859_1, "ISO-8859-1");
		_charset_names.put(Encoding.ISO_8859_15, "ISO-8859-15");
		_charset_names.put(Encoding.UTF_8, "UTF-8");
	}
}
