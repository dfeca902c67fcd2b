/*
 * Drives ScrollableTabHost through a ScrollableTabActivity with two tabs, "a" and "b". Each tab
 * launches the empty Page activity and carries a ScrollListener that defers to the host's
 * allowDrag flag. One test turns pages by index and by fling, then checks the current tab, the
 * scroll offset, the local activity and the recorded tab changes. The other feeds synthetic touch
 * drags and expects a page turn only when the listener allows scrolling. start() must register
 * Page with the package manager before the host is built.
 */
package com.zalratec.laputa.client.view;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ScrollableTabHostTest {
	public static class Page extends Activity {
	}

	public static class Host extends ScrollableTabActivity implements ScrollableTabHost.OnTabChangeListener {
		final List<String> changes = new ArrayList<String>();
		/**
		 * Every tab's ScrollListener reads this on each canScroll call, so the test can flip it
		 * between drags.
		 */
		boolean allowDrag = true;

		@Override
		protected void onCreate(Bundle b) {
			super.onCreate(b);
			ScrollableTabHost host = new ScrollableTabHost(this);
			host.setId(android.R.id.tabhost);
			setContentView(host);
			for (String tag : new String[] {"a", "b"}) {
				getTabHost().addTab(getTabHost().newTabSpec(tag).setIndicator(tag)
						.setContent(new Intent(this, Page.class).putExtra("tag", tag))
						.setScrollListener(new ScrollListener() {
							@Override
							public boolean canScroll(int x, int y, int oldx, int oldy) {
								return allowDrag;
							}
						}));
			}
		}

		@Override
		public void onTabChanged(String tabId) {
			changes.add(tabId);
		}
	}

	private Host start() {
		ActivityInfo info = new ActivityInfo();
		info.name = Page.class.getName();
		// Without this entry, the Page intents given to each tab would not resolve in
		// Robolectric's package manager.
		info.packageName = RuntimeEnvironment.getApplication().getPackageName();
		Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.addOrUpdateActivity(info);
		return Robolectric.buildActivity(Host.class).setup().get();
	}

	@Test
	public void pagesAreShownFlungAndMissingPagesIgnored() {
		Host host = start();
		ScrollableTabHost tabs = host.getTabHost();
		ScrollableTabHost.Pager pager = tabs.getTabContentView();
		assertEquals(0, tabs.getCurrentTab());
		assertEquals(2, pager.getChildCount());
		pager.showPage(0);
		assertEquals("a", host.getLocalActivityManager().getCurrentId());

		pager.showPage(1);
		ShadowLooper.idleMainLooper();
		assertEquals(1, tabs.getCurrentTab());
		// Page 1 sits one pager width to the right, so a finished turn leaves scrollX equal to the
		// width.
		assertEquals(pager.getWidth(), pager.getScrollX());
		assertEquals(Page.class, host.getLocalActivityManager().getCurrentActivity().getClass());
		assertEquals("b", host.getLocalActivityManager().getCurrentId());

		// Indexes 2 and -1 lie outside the two pages, so the tab stays at 1 and no change is
		// recorded; that is why changes ends as [b, a].
		pager.showPage(2);
		pager.flingToPage(-1);
		assertEquals(1, tabs.getCurrentTab());

		pager.flingToPage(0);
		assertEquals(0, tabs.getCurrentTab());
		assertEquals("[b, a]", host.changes.toString());
	}

	@Test
	public void dragTurnsThePageOnlyWhereTheListenerAllows() {
		Host host = start();
		ScrollableTabHost.Pager pager = host.getTabHost().getTabContentView();
		host.allowDrag = false;
		drag(pager, 300, 20);
		assertEquals(0, host.getTabHost().getCurrentTab());
		host.allowDrag = true;
		drag(pager, 300, 20);
		assertEquals(1, host.getTabHost().getCurrentTab());
	}

	private static void drag(android.view.View v, float fromX, float toX) {
		long t = SystemClock.uptimeMillis();
		float y = 100;
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
		for (int i = 1; i <= 5; i++) {
			// Moves step linearly from fromX to toX, ten milliseconds apart. For 300 to 20 they
			// land at 244, 188, 132, 76 and 20, a leftward drag of 280 pixels that ends with
			// ACTION_UP at t+60.
			float x = fromX + (toX - fromX) * i / 5;
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y, 0));
		}
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, toX, y, 0));
	}
}
