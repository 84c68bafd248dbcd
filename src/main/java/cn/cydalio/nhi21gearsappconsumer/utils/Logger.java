/*
 * Thin static wrappers that pass a tag and message straight to android.util.Log at info, debug or
 * error level; none of the methods here reads the two constants.
 */
package cn.cydalio.nhi21gearsappconsumer.utils;

import android.util.Log;

/**
 * Log lines of the watch link, through android.util.Log.
 */
public class Logger {
	/** When true, NHI21GearAppConsumer creates the log folder on the SD card. */
	public static final boolean MYLOG_WRITE_TO_FILE = false;
	/** Log folder under the SD card. */
	public static final String MYLOG_PATH_SDCARD_DIR = "NHI21GearLog";

	public static void i(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}
}
