/*
 * Records tracked events by writing them to the log as they happen, so there is never a queue to
 * flush.
 */
package com.zalratec.laputa.util;

import android.content.Context;

/** The app's own event tracker: each event is recorded to the log as it comes. */
public final class TrackerHelper {

	private static final String TAG = "TrackerHelper";

	public enum Category {
		DormeRex
	}

	public enum Action {
		Cancel, Done
	}

	public enum Label {
		Newsletter
	}

	private static TrackerHelper sInstance;

	/**
	 * The Context is not used. The single instance is created lazily under the class lock.
	 */
	public static synchronized TrackerHelper getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new TrackerHelper();
		}
		return sInstance;
	}

	public static void trackEvent(Category category, Action action, Label label, int value) {
		// For example, (DormeRex, Done, Newsletter, 1) logs "DormeRex/Done/Newsletter=1" at info
		// level.
		Log.i(TAG, category + "/" + action + "/" + label + "=" + value);
	}

	/** Events are logged when tracked, so none wait to be sent. */
	public static void disPatch() {
	}

	private TrackerHelper() {
	}
}
