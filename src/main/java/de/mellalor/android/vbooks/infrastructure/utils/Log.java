/*
 * Static wrappers that pass each tag, message and, for e, the throwable unchanged to
 * android.util.Log at debug, info or error level.
 */
package de.mellalor.android.vbooks.infrastructure.utils;

/**
 * The app's logging, handed on to android.util.Log.
 */
public final class Log {

	public static void d(String tag, String msg) {
		android.util.Log.d(tag, msg);
	}

	public static void i(String tag, String msg) {
		android.util.Log.i(tag, msg);
	}

	public static void e(String tag, String msg, Throwable tr) {
		android.util.Log.e(tag, msg, tr);
	}
}
