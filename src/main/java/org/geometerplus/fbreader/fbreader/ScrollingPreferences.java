/*
 * Holds one shared set of page-turning options, all in the "Scrolling" group and on by default.
 * Instance creates it on first call under the class lock, and the private constructor stops any
 * other instance.
 */
package org.geometerplus.fbreader.fbreader;

import org.geometerplus.zlibrary.core.options.ZLBooleanOption;

/**
 * How pages turn: by flicking, animated, horizontally.
 */
public class ScrollingPreferences {
	private static ScrollingPreferences ourInstance;

	public static synchronized ScrollingPreferences Instance() {
		if (ourInstance == null) {
			ourInstance = new ScrollingPreferences();
		}
		return ourInstance;
	}

	public final ZLBooleanOption FlickOption = new ZLBooleanOption("Scrolling", "Flick", true);
	public final ZLBooleanOption AnimateOption = new ZLBooleanOption("Scrolling", "Animated", true);
	public final ZLBooleanOption HorizontalOption = new ZLBooleanOption("Scrolling", "Horizontal", true);

	private ScrollingPreferences() {
	}
}
