/*
 * Stand-in for the ads SDK's ServicesHelper (com.beta.ads), which is not on Maven Central.
 * start does nothing: no ads service runs.
 */
package com.beta.ads.util;

import android.content.Context;

public final class ServicesHelper {

	public static void start(Context context) {
	}

	private ServicesHelper() {
	}
}
