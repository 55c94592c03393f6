/*
 * Passes MapsLogger messages to the Android log, using the Log method that matches each numeric
 * level.
 */
package de.velravik.android.maps.logging;

import android.util.Log;

import de.velravik.mobile.maps.logging.MapsLogger;

public class AndroidLogger implements MapsLogger {

	
	@Override
	public void Log(int logLevel, String logTag, String logMsg) {
		
		switch( logLevel ){
			case Log.VERBOSE: Log.v(logTag, logMsg);
				break;
			case Log.DEBUG: Log.d(logTag, logMsg);
				break;
			case Log.INFO: Log.i(logTag, logMsg);
				break;
			case Log.WARN: Log.w(logTag, logMsg);
				break;
			case Log.ERROR: Log.e(logTag, logMsg);
				break;
			// Assert-level and unknown levels fall through to default, so no output is written for
			// them.
			case Log.ASSERT:
			default:
				break;
		}
	}

}
