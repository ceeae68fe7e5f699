/*
 * Gives short log calls by level, each passing tag, message and any throwable unchanged to Logger.
 * Whether a message appears is decided there: verbose, debug and info print only while Logger's
 * enabled flag is set, while warn and error always print.
 */
package alretor.transfer.client.util;

import app.crypto.Logger;

/**
 * Short log calls; they hand on to {@link Logger}.
 */
public class LogHelper {

	public static void v(String tag, String msg) {
		Logger.verbose(tag, msg);
	}

	public static void d(String tag, String msg) {
		Logger.debug(tag, msg);
	}

	public static void d(String tag, String msg, Throwable t) {
		Logger.debug(tag, msg, t);
	}

	public static void i(String tag, String msg) {
		Logger.info(tag, msg);
	}

	public static void i(String tag, String msg, Throwable t) {
		Logger.info(tag, msg, t);
	}

	public static void w(String tag, String msg, Throwable t) {
		Logger.warn(tag, msg, t);
	}

	public static void e(String tag, String msg) {
		Logger.error(tag, msg);
	}

	public static void e(String tag, String msg, Throwable t) {
		Logger.error(tag, msg, t);
	}
}
