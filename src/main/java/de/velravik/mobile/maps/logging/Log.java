/*
 * Forwards each log call to one shared AndroidLogger. The exception overload first turns the
 * exception into its message followed by its stack trace.
 */
package de.velravik.mobile.maps.logging;

import de.velravik.android.maps.logging.AndroidLogger;

/**
 * Provides a simple logging instance for the Maps API.
 */
public class Log {

	public static AndroidLogger mLogger = new AndroidLogger();

	public static void log(int logLevel, String logTag, String logMsg) {
		mLogger.Log(logLevel, logTag, logMsg);
	}

	public static void log(int logLevel, String logTag, Exception exception) {
		mLogger.Log(logLevel, logTag, getMessage(exception));
	}
	
	private static String getMessage(Exception ex) {
		// String concatenation renders a null message as "null", so exceptions without a message
		// still log.
		String msg = "" + ex.getMessage();
		msg += " " + android.util.Log.getStackTraceString(ex);
		return msg;
	}
}
