package de.mellalor.android.vbooks.infrastructure.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;

/**
 * Converts bitmaps to and from PNG bytes.
 */
public final class BitmapHelper {

	public static byte[] byteArrayFromBitmap(Bitmap bitmap) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	/**
	 * Null when the bytes are no decodable image.
	 */
	public static Bitmap bitmapFromByteArray(byte[] data) {
		return BitmapFactory.decodeByteArray(data, 0, data.length);
	}
}
