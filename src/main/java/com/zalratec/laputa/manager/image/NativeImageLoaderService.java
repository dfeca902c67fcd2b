/*
 * Loads a local book's cover bitmap, first from the shared in-memory cache and then by decoding
 * the file on disk. Both lookups key the cache by the path's String.hashCode(). A bitmap decoded
 * from disk is added to the cache, so the next call with the same path is served from memory.
 * loadImage turns a book name into its cover path with SDCardIO and then takes the same route.
 */
package com.zalratec.laputa.manager.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.zalratec.laputa.manager.ImageCacheManager;
import com.zalratec.laputa.util.sdcard.SDCardIO;

import java.io.File;

public class NativeImageLoaderService {

	/**
	 * Shared singleton cache. Its key is the image path's hashCode, so each path maps to one int
	 * key.
	 */
	ImageCacheManager manager = ImageCacheManager.getInstance();

	public Bitmap loadImage(String bookName) {
		String imagePath = SDCardIO.getNativeBookCoverImagePath(bookName);
		return loadImageByPath(imagePath);
	}

	public Bitmap loadImageByPath(String bookCoverPath) {
		Bitmap resultBitmap = loadFromMemory(bookCoverPath);
		if (resultBitmap == null) {
			resultBitmap = loadFromCachedDir(bookCoverPath);
			if (resultBitmap != null) {
				int key = bookCoverPath.hashCode();
				manager.add(key, resultBitmap);
			}

		}
		return resultBitmap;
	}

	private Bitmap loadFromMemory(String imagePath) {
		int key = imagePath.hashCode();
		return manager.getBitmap(key);
	}

	private Bitmap loadFromCachedDir(String imagePath) {
		File imageFile = new File(imagePath);
		Bitmap resultBitmap;
		// A missing file gives null without decoding. BitmapFactory.decodeFile also returns null
		// for a file it cannot decode, and that null is not cached.
		if (imageFile.exists()) {
			resultBitmap = BitmapFactory.decodeFile(imagePath);
		} else {
			resultBitmap = null;
		}
		return resultBitmap;
	}

}
