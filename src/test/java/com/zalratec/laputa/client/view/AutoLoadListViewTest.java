/*
 * Checks that AutoLoadListView, given an AutoLoadAdapter stub, pulls one more page when the
 * adapter reports more data, and asks the adapter to load images for the items it shows. The stub
 * Pages starts with "a" and "b", hands out "c" and "d" once, and records every image request. The
 * test runs AsyncTask work inline and then drains the main looper, so loading has finished before
 * the assertions.
 */
package com.zalratec.laputa.client.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalratec.laputa.client.adapter.AutoLoadAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class AutoLoadListViewTest {
	static class Pages extends AutoLoadAdapter<String> {
		/**
		 * One page is left, so hasMoreData turns false after the first loadMoreItems call and the
		 * count stops at 4 instead of growing each time the end is reached.
		 */
		int pagesLeft = 1;
		final List<String> imagesLoaded = new ArrayList<String>();

		Pages(Context c) {
			super(c, new ArrayList<String>(Arrays.asList("a", "b")));
		}

		@Override
		public void enableSmoothMode(boolean isEnabled) {
		}

		@Override
		public boolean hasMoreData(int first, int visible, int total) {
			return pagesLeft > 0;
		}

		@Override
		public boolean isItemCached(String s) {
			// Nothing is ever cached, so every item the list shows goes through doLoadImageAction
			// and lands in imagesLoaded.
			return false;
		}

		@Override
		public boolean doLoadImageAction(String s) {
			imagesLoaded.add(s);
			return true;
		}

		@Override
		public List<String> loadMoreItems(int first, int visible, int total) {
			pagesLeft--;
			return Arrays.asList("c", "d");
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView v = new TextView(getContext());
			v.setText(getItem(position));
			return v;
		}
	}

	@Test
	public void reachingTheEndLoadsTheNextPageAndTheVisibleImages() {
		// Background work runs synchronously on the calling thread, and whatever it posts to the
		// main looper waits for idleMainLooper below.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		AutoLoadListView list = new AutoLoadListView(activity);
		list.addFooterView(new TextView(activity));
		activity.setContentView(list);
		Pages pages = new Pages(activity);
		list.setAdapter(pages);
		// The footer added above is expected to be gone once the adapter is set.
		assertEquals(0, list.getFooterViewsCount());

		ShadowLooper.idleMainLooper();
		assertEquals(4, pages.getCount());
		assertEquals("d", pages.getItem(3));
		assertEquals(0, list.getFooterViewsCount());
		assertTrue(pages.imagesLoaded.containsAll(Arrays.asList("a", "b")));
	}
}
