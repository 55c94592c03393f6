/*
 * Holds one persisted tile row (id, timestamp, bitmap) and converts bitmaps to and from the byte
 * form stored in the database.
 */
package de.velravik.mobile.maps.caching;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.ByteArrayOutputStream;

public class CachedTile {
	private long id;
	private Bitmap bitmap;
	private long dateTS;

	public void debug() {
		Log.d(toString(), "id : " + id);
		Log.d(toString(), "bitmap : " + bitmap);
		Log.d(toString(), "dateTS : " + dateTS);
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	/**
	 * Returns null when the bytes do not decode as an image; a null array throws on reading its
	 * length.
	 */
	public static Bitmap getBitmapFromBytes(byte[] _bytes) {
		return BitmapFactory.decodeByteArray(_bytes, 0, _bytes.length);
	}

	/**
	 * Always encodes as PNG, which ignores the quality argument of 0; returns null if compression
	 * fails.
	 */
	public static byte[] getBytesFromBitmap(Bitmap _bitmap) {
		ByteArrayOutputStream _os = new ByteArrayOutputStream();

		return _bitmap.compress(Bitmap.CompressFormat.PNG, 0, _os) ? _os.toByteArray() : null;
	}

	public void setDateTS(long dateTS) {
		this.dateTS = dateTS;
	}

	public long getDateTS() {
		return dateTS;
	}
}
