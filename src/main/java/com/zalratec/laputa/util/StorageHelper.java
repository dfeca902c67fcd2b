/*
 * Forwards the two external-storage queries to android.os.Environment unchanged.
 */
package com.zalratec.laputa.util;

import android.os.Environment;

import java.io.File;

public final class StorageHelper {

	public static File getExternalStorageDirectory() {
		return Environment.getExternalStorageDirectory();
	}

	public static String getExternalStorageState() {
		return Environment.getExternalStorageState();
	}

	private StorageHelper() {
	}
}
