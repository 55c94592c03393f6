/*
 * Wraps an Android Bitmap that BitmapFactory decodes from a stream or byte array, kept in the
 * public mBitmap field; freeData drops the reference to a bitmap that is not recycled.
 */
package de.velravik.android.maps.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import de.velravik.mobile.maps.utils.iwBitmap;

import java.io.InputStream;

public class iwBitmapAndroid implements iwBitmap
{
	public Bitmap mBitmap;
	
	public void streamToImage(InputStream aStream)
	{
		// decodeStream returns null for undecodable data, leaving mBitmap null.
		mBitmap = BitmapFactory.decodeStream(aStream);
	}
	
	public void byteArrayToImage(byte[] aBlob)
	{
		mBitmap = BitmapFactory.decodeByteArray(aBlob, 0, aBlob.length);
	}
	
	public static final iwBitmapAndroid create()
	{
		return new iwBitmapAndroid();
	}
	
	public void freeData()
	{
		if (mBitmap != null)
		{
			if (!mBitmap.isRecycled())
			{
				mBitmap = null;
			}
		}
	}
}
