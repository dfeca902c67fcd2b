/*
 * Static file helpers: copy one file over another, empty a directory tree, and decode an image no
 * larger than the screen. The image is decoded in two passes, first reading only its size and then
 * decoding at the sample size that size calls for.
 */
package com.zalratec.laputa.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class FileSystemUtil {

	private static final String TAG = "FileSystemUtil";

	/** Copies src over dest; a failure is logged. */
	public static void copyFile(String src, String dest) {
		try {
			// The nested try/finally blocks close the output before the input, and close each
			// stream even when a read or write fails.
			InputStream in = new FileInputStream(src);
			try {
				OutputStream out = new FileOutputStream(dest);
				try {
					byte[] buf = new byte[8192];
					int n;
					while ((n = in.read(buf)) != -1) {
						out.write(buf, 0, n);
					}
				} finally {
					out.close();
				}
			} finally {
				in.close();
			}
		} catch (IOException e) {
			// The message can be null, which Log turns into "null".
			Log.e(TAG, e.getMessage());
		}
	}

	/** Deletes everything inside dir; dir itself stays. */
	public static void cleanDir(File dir) {
		File[] files = dir.listFiles();
		// listFiles returns null when dir is not a directory or cannot be read, so nothing is
		// deleted in that case.
		if (files == null) {
			return;
		}
		for (File f : files) {
			if (f.isDirectory()) {
				// A subdirectory is emptied first, because File.delete does not remove a directory
				// that still has entries.
				cleanDir(f);
			}
			f.delete();
		}
	}

	/** Decodes the image, down-sampled by a power of two so that it is no larger than the screen. */
	public static Bitmap decodeImageToSuitableSize(String path) {
		android.graphics.BitmapFactory.Options opts = new android.graphics.BitmapFactory.Options();
		// This pass reads only outWidth and outHeight and decodes no pixels. If the file cannot be
		// read, both stay -1 and the sample stays 1.
		opts.inJustDecodeBounds = true;
		android.graphics.BitmapFactory.decodeFile(path, opts);
		DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
		int max = Math.max(dm.widthPixels, dm.heightPixels);
		int sample = 1;
		// The sample doubles until the longer side fits the longer screen side. For example, a
		// 4000x3000 image on a 1920-pixel screen gives 4000 at sample 1, 2000 at 2 and 1000 at 4,
		// so the sample is 4. The max > 0 check keeps zero metrics from looping forever.
		while (max > 0 && Math.max(opts.outWidth, opts.outHeight) / sample > max) {
			sample *= 2;
		}
		// Fresh options reset inJustDecodeBounds, so this pass decodes real pixels.
		opts = new android.graphics.BitmapFactory.Options();
		opts.inSampleSize = sample;
		return BitmapFactory.decodeFile(path, opts);
	}

	private FileSystemUtil() {
	}
}
