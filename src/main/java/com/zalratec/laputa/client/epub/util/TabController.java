package com.zalratec.laputa.client.epub.util;

/**
 * Keeps the selected tab index and tells its listener when the selection changes.
 */
public class TabController {

	public interface OnTabChangeListener {
		void onSelectedTabIndexChanged(int newIndex, int prevIndex);
	}

	private final OnTabChangeListener mListener;
	private int mSelectedIndex = -1;

	public TabController(OnTabChangeListener listener) {
		mListener = listener;
	}

	public void setSelectedIndex(int index) {
		final int prev = mSelectedIndex;
		mSelectedIndex = index;
		if (mListener != null) {
			mListener.onSelectedTabIndexChanged(index, prev);
		}
	}
}
