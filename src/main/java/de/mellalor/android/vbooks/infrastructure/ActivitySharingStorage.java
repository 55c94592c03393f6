/*
 * Keeps one picture in a private preferences file so one screen can store it and another can read
 * it. The bitmap is turned into bytes by BitmapHelper and stored as a Base64 string under a single
 * key. A later set overwrites the earlier picture, get decodes it, and clear removes it.
 */
package de.mellalor.android.vbooks.infrastructure;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;

import de.mellalor.android.vbooks.infrastructure.utils.BitmapHelper;
import de.mellalor.utilities.Utilities;

public final class ActivitySharingStorage {

	private static final String PICTURE_TO_SHARE_FILE_NAME = "de.mellalor.android.vbooks.picture_to_share";
	private static final String PICTURE_TO_SHARE_DATA = "picture_to_share_data";	
	
	/**
	 * The write uses commit(), which saves synchronously, so a getPictureToShare call made
	 * straight afterwards already sees the new string.
	 */
	public static void setPictureToShareData(Context context, final Bitmap picture) {
		byte [] dataRaw = BitmapHelper.byteArrayFromBitmap( picture );
		
		SharedPreferences.Editor editor = getSharedPreferences(context).edit();
	    editor.putString(PICTURE_TO_SHARE_DATA, Utilities.base64_encode( dataRaw ) );
	    editor.commit();
	    
	}
	
	public static Bitmap getPictureToShare(Context context) {
		// The empty-string default stands for "nothing stored", so in that case no decoding is
		// tried and null is returned.
		String dataEncoded = getSharedPreferences(context).getString(PICTURE_TO_SHARE_DATA, "");
		Bitmap result = null;
		
		if (dataEncoded.length() > 0) {
			byte [] dataRaw = Utilities.base64_decode( dataEncoded );
			result = BitmapHelper.bitmapFromByteArray( dataRaw );
			
		}
		
		return result;
	}
	
	public static void clearPictureToShare(Context context) {
		SharedPreferences.Editor editor = getSharedPreferences(context).edit();
	    editor.remove(PICTURE_TO_SHARE_DATA);
	    editor.commit();
	    
	}
	
	/**
	 * All three public methods go through this one preferences file, opened in MODE_PRIVATE.
	 */
	private static SharedPreferences getSharedPreferences(Context context){
		return context.getSharedPreferences(PICTURE_TO_SHARE_FILE_NAME, Context.MODE_PRIVATE);
	}
	
}
