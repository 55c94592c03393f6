package de.velravik.mobile.maps.logging;

/**
 * Base interface to implement a logger.
 * 
 * @see Log
 */
public interface MapsLogger {

	/**
	 * These levels have the same values as the android.util.Log priorities, from VERBOSE (2) up to
	 * ERROR (6).
	 */
	public static final int VERBOSE_LOG = 2;
	public static final int DEBUG_LOG = 3;
	public static final int INFO_LOG = 4;
	public static final int WARN_LOG = 5;
	public static final int ERROR_LOG = 6;

	public void Log(int logLevel, String logTag, String logMsg);
}
