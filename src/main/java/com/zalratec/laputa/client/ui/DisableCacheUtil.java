package com.zalratec.laputa.client.ui;

import android.app.Activity;
import android.view.View;

public class DisableCacheUtil {
	/**
	 * Sets the content view of the activity and then disables the cache of its decor view.
	 * 
	 * @param activity
	 * @param layoutResId
	 */
	public static final void setContentView(Activity activity, int layoutResId) {
		// The layout must be set first so the decor view that is fetched already contains it.
		activity.setContentView(layoutResId);
		View view = activity.getWindow().getDecorView();
		disableCache(view);
	}

	/** Currently does nothing. */
	public static void disableCache(View view) {
	}

}
