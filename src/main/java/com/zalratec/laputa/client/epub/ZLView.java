package com.zalratec.laputa.client.epub;

/**
 * A view the application shows: it paints one of its pages through the shared paint context.
 */
public abstract class ZLView {
	public static final int PAGE_CURRENT = 0;
	public static final int PAGE_PREVIOUS = 1;
	public static final int PAGE_NEXT = 2;

	public abstract void paint(int viewPage);

	/**
	 * Called when a page turn ends on the given page; the view then shows that page.
	 */
	public abstract void onScrollingFinished(int viewPage);

	public abstract void onTrackballRotated(int diffX, int diffY);

	public abstract int getScrollbarFullSize(int viewPage);

	public abstract int getScrollbarThumbPosition(int viewPage);

	public abstract int getScrollbarThumbLength(int viewPage);
}
