/*
 * Pairs a page's entries with its next-page address, both fixed at construction; the list is
 * stored and returned as the same object, so changes to it show through.
 */
package com.zalratec.laputa.model.netdata;

import java.util.ArrayList;

/**
 * One page of a catalogue: its entries and the address of the next page (null on the last).
 */
public class NetPageInfo {

	private final ArrayList<NetCategoryInfo> categoryList;
	private final String nextPageURL;

	public NetPageInfo(ArrayList<NetCategoryInfo> categoryList, String nextPageURL) {
		this.categoryList = categoryList;
		this.nextPageURL = nextPageURL;
	}

	public ArrayList<NetCategoryInfo> getCategoryList() {
		return categoryList;
	}

	public String getNextPageURL() {
		return nextPageURL;
	}
}
