/*
 * Stand-in for the Flurry analytics SDK's FlurryAgent (com.flurry.android), which has no fitting
 * Maven Central artifact. Only the static members the app calls; they log and send nothing.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

public final class FlurryAgent {

	private static final String TAG = "FlurryAgent";

	public static void onStartSession(Context context, String apiKey) {
		Log.d(TAG, "onStartSession");
	}

	public static void onEndSession(Context context) {
		Log.d(TAG, "onEndSession");
	}

	public static void onEvent(String eventId) {
		Log.d(TAG, "onEvent " + eventId);
	}

	public static void setReportLocation(boolean reportLocation) {
		Log.d(TAG, "setReportLocation " + reportLocation);
	}

	/**
	 * The Flurry SDK uses this flag to turn its own logging off; this stub ignores it, and every
	 * call here still logs.
	 */
	public static void setLogEnabled(boolean enabled) {
		Log.d(TAG, "setLogEnabled " + enabled);
	}

	public static void setLogEvents(boolean logEvents) {
		Log.d(TAG, "setLogEvents " + logEvents);
	}

	public static void setUserId(String userId) {
		Log.d(TAG, "setUserId " + userId);
	}

	public static void setVersionName(String versionName) {
		Log.d(TAG, "setVersionName " + versionName);
	}

	public static void setCaptureUncaughtExceptions(boolean capture) {
		Log.d(TAG, "setCaptureUncaughtExceptions " + capture);
	}

	private FlurryAgent() {
	}
}
