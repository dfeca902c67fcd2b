/*
 * Passes log calls straight to android.util.Log at the same level.
 */
package com.zalratec.laputa.util;

/**
 * Forwards to android.util.Log. A null tag or message is logged as "null" instead of throwing,
 * because callers pass e.getMessage() and similar values that may be null.
 */
public final class Log {

	public static void d(String tag, String msg) {
		// With a String argument, String.valueOf resolves to valueOf(Object), which turns null
		// into "null".
		android.util.Log.d(String.valueOf(tag), String.valueOf(msg));
	}

	public static void e(String tag, String msg) {
		android.util.Log.e(String.valueOf(tag), String.valueOf(msg));
	}

	public static void i(String tag, String msg) {
		android.util.Log.i(String.valueOf(tag), String.valueOf(msg));
	}

	public static void v(String tag, String msg) {
		android.util.Log.v(String.valueOf(tag), String.valueOf(msg));
	}

	public static void w(String tag, String msg) {
		android.util.Log.w(String.valueOf(tag), String.valueOf(msg));
	}

	public static void w(String tag, Throwable tr) {
		// Only the tag is made null-proof here; the throwable goes to android.util.Log as it is.
		android.util.Log.w(String.valueOf(tag), tr);
	}

	public static String getStackTraceString(Throwable tr) {
		return android.util.Log.getStackTraceString(tr);
	}

	private Log() {
	}
}
