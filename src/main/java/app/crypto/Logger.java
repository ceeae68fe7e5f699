/*
 * Writes tagged messages to the Android log at five levels. Verbose, debug and info are written
 * only while the static enabled flag is true; warn and error are always written.
 */
package app.crypto;

import android.util.Log;

/**
 * Log calls of the app; debug output is shown only while {@link #enabled} is set (About: debug mode).
 */
public class Logger {

	/**
	 * One switch for the whole process, read by every call. It starts false, so verbose, debug and
	 * info output is dropped until some code sets it.
	 */
	public static boolean enabled = false;

	/**
	 * String.valueOf turns a null message into the text "null", so a null message is still logged
	 * as text.
	 */
	public static void verbose(String tag, String msg) {
		if (enabled) Log.v(tag, String.valueOf(msg));
	}

	public static void debug(String tag, String msg) {
		if (enabled) Log.d(tag, String.valueOf(msg));
	}

	public static void debug(String tag, String msg, Throwable t) {
		if (enabled) Log.d(tag, String.valueOf(msg), t);
	}

	public static void info(String tag, String msg) {
		if (enabled) Log.i(tag, String.valueOf(msg));
	}

	public static void info(String tag, String msg, Throwable t) {
		if (enabled) Log.i(tag, String.valueOf(msg), t);
	}

	public static void warn(String tag, String msg, Throwable t) {
		Log.w(tag, String.valueOf(msg), t);
	}

	public static void error(String tag, String msg) {
		Log.e(tag, String.valueOf(msg));
	}

	public static void error(String tag, String msg, Throwable t) {
		Log.e(tag, String.valueOf(msg), t);
	}
}
