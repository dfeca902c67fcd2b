/*
 * Two callbacks with no arguments, to show and to hide the footer.
 */
package com.zalratec.laputa.client.view;

/**
 * Told by AutoLoadAdapter when a page load starts and ends.
 */
public interface ListViewStatusChangeListener {
	void showFooterView();

	void hideFooterView();
}
