/*
 * Writes tagged messages to the Android log, filtered by one process-wide level that all callers
 * share and that only set_level changes.
 */
package de.mellalor.diagnostics;

import android.util.Log;

public final class Logger {
	
	public enum LogLevel { INFO, DEBUG, ERROR, INTERNAL_ERROR }
	
	private static LogLevel _log_level = LogLevel.INFO;

	public static void info(final String module, final String message) {
		// A message passes when the configured level's ordinal is at or below the message's own;
		// with ERROR (2), error and internal_error are logged while info (0) and debug (1) are
		// dropped.
		if(_log_level.ordinal() <= LogLevel.INFO.ordinal()) {
			Log.i(module, "INFO: " + module + ": " + message);
		}
	}

	public static void debug(final String module, final String message) {
		if(_log_level.ordinal() <= LogLevel.DEBUG.ordinal()) {
			Log.d(module, "DEBUG: " + module + ": " + message);
		}
	}
	
	public static void error(final String module, final String message) {
		if(_log_level.ordinal() <= LogLevel.ERROR.ordinal()) {
			Log.e(module, "ERROR: " + module + ": " + message);
		}
	}

	public static void internal_error(final String module, final String message) {
		if(_log_level.ordinal() <= LogLevel.INTERNAL_ERROR.ordinal()) {
			Log.e(module, "INTERNAL ERROR: " + module + ": " + message);
		}
	}
	
	public static void set_level(LogLevel log_level) {
		_log_level = log_level;
	}
}
