/*
 * Holds the most recently constructed application and the view it shows; subclasses change the
 * view with setView.
 */
package org.geometerplus.zlibrary.core.application;

import com.zalratec.laputa.client.epub.ZLView;

/**
 * The running application: the latest one created is the instance, and it shows one view.
 */
public abstract class ZLApplication {
	private static ZLApplication ourInstance;

	public static ZLApplication Instance() {
		return ourInstance;
	}

	/**
	 * The field is volatile, so a view set on one thread is seen by getCurrentView on another.
	 */
	private volatile ZLView myView;

	protected ZLApplication() {
		ourInstance = this;
	}

	public final ZLView getCurrentView() {
		return myView;
	}

	protected final void setView(ZLView view) {
		myView = view;
	}
}
