/*
 * One callback; a false answer keeps the pager from starting a drag.
 */
package com.zalratec.laputa.client.view;

/**
 * Asked by ScrollableTabHost whether a horizontal drag at (x, y), which started at (oldx, oldy),
 * may turn the page.
 */
public interface ScrollListener {
	boolean canScroll(int x, int y, int oldx, int oldy);
}
