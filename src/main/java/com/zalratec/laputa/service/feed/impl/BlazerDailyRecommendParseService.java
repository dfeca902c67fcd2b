/*
 * Fetches a feed URL through the category manager and keeps the resulting page for later reads, so
 * a caller runs parseUrlAsFeed first and then reads the page with getNetPageInfo.
 */
package com.zalratec.laputa.service.feed.impl;

import com.zalratec.laputa.client.business.impl.NetCategoryManager;
import com.zalratec.laputa.model.netdata.NetPageInfo;

/**
 * Reads the daily recommended books, an Atom feed, into a page of entries.
 */
public class BlazerDailyRecommendParseService {

	/**
	 * Holds the last page read successfully. A failed parse leaves it unchanged, so the getter can
	 * return an older page, or null before any success.
	 */
	private NetPageInfo mNetPageInfo;

	/**
	 * Blocking: GETs and parses the feed. True when a feed was read.
	 */
	public boolean parseUrlAsFeed(String url) {
		NetPageInfo page = NetCategoryManager.loadPage(url, null, null);
		// A page without a category list counts as a failure, just like no page at all.
		if (page == null || page.getCategoryList() == null) {
			return false;
		}
		mNetPageInfo = page;
		return true;
	}

	public NetPageInfo getNetPageInfo() {
		return mNetPageInfo;
	}
}
