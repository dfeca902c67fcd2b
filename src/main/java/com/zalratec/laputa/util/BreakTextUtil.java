/*
 * Converts dip values to pixels using the system display density.
 */
package com.zalratec.laputa.util;

import android.content.res.Resources;

public final class BreakTextUtil {

	/** Uses the system display density, so it works in static initialisers without a Context. */
	public static int dipToPixel(int dip) {
		// Adding 0.5 before the int cast rounds to the nearest pixel. For example, 10 dip at
		// density 1.5 gives 15.5, which becomes 15.
		return (int) (dip * Resources.getSystem().getDisplayMetrics().density + 0.5f);
	}

	private BreakTextUtil() {
	}
}
