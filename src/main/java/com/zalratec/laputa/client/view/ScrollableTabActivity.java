/*
 * Finds the ScrollableTabHost each time the content is set and hands it the group's
 * LocalActivityManager. If the activity implements the host's listener interface, it is registered
 * as that listener, and getTabHost returns the host.
 */
package com.zalratec.laputa.client.view;

import android.app.ActivityGroup;

/**
 * An activity group in the manner of TabActivity: its content must hold a ScrollableTabHost with
 * id android.R.id.tabhost, whose tab activities it hosts. An activity that is a
 * ScrollableTabHost.OnTabChangeListener is registered as the host's listener.
 */
public class ScrollableTabActivity extends ActivityGroup {
	private ScrollableTabHost mTabHost;

	@Override
	public void onContentChanged() {
		super.onContentChanged();
		mTabHost = (ScrollableTabHost) findViewById(android.R.id.tabhost);
		if (mTabHost == null) {
			throw new RuntimeException(
					"Your content must have a ScrollableTabHost whose id attribute is 'android.R.id.tabhost'");
		}
		// This setup call is what lets addTab start activities afterwards.
		mTabHost.setup(getLocalActivityManager());
		if (this instanceof ScrollableTabHost.OnTabChangeListener) {
			mTabHost.setOnTabChangedListener((ScrollableTabHost.OnTabChangeListener) this);
		}
	}

	public ScrollableTabHost getTabHost() {
		return mTabHost;
	}
}
