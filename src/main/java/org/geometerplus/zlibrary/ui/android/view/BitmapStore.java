/*
 * Keeps a process-wide map from integer codes to weakly held bitmaps, so a stored bitmap can still
 * be collected when nothing else holds it; get returns null for an unknown or collected entry, and
 * delete recycles a still-live bitmap after removing its entry.
 */
package org.geometerplus.zlibrary.ui.android.view;

import android.graphics.Bitmap;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public class BitmapStore {

	private static final HashMap<Integer, WeakReference<Bitmap>> sBitmapStore = new HashMap<Integer, WeakReference<Bitmap>>();

	public static void put(int code, Bitmap bitmap) {
		sBitmapStore.put(code, new WeakReference<Bitmap>(bitmap));
	}

	public static Bitmap get(int refId) {
		Bitmap result = null;
		WeakReference<Bitmap> ref = sBitmapStore.get(refId);
		if (ref != null) {
			result = ref.get();
		}
		return result;
	}

	public static void delete(int code) {
		WeakReference<Bitmap> ref = sBitmapStore.remove(code);
		if (ref == null) {
			return;
		}
		Bitmap bitmap = ref.get();
		if (bitmap != null) {
			bitmap.recycle();
			System.gc();
			System.gc();
			System.gc();
		}
	}
}
