/*
 * Fetches an image by URL through three tiers: the shared memory cache keyed by the URL's
 * hashCode, then cached files, then an optional HTTP download. The disk lookup checks both the
 * daily-recommend and the other cache directory. A download goes into the directory chosen by
 * setCachedDirType. A successful download is decoded at a reduced size and added to memory, and a
 * failed download has its target file deleted. A null URL returns null.
 */
package com.zalratec.laputa.manager.image;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.zalratec.laputa.manager.ImageCacheManager;
import com.zalratec.laputa.util.FileSystemUtil;
import com.zalratec.laputa.util.HttpClient;
import com.zalratec.laputa.util.sdcard.SDCardIO;

import java.io.File;

public class RemoteImageLoaderService {

	public final static int TYPE_DIR_DAILY = 1;
	public final static int TYPE_DIR_OTHER = 2;
	public final static int SUITABLE_BITMAP_WIDTH = 130;
	public final static int SUITABLE_BITMAP_HEIGHT = 160;

	/**
	 * Defaults to the other-images directory. It only picks where new downloads are saved, since
	 * loadFromCachedDir checks both directories.
	 */
	private int cachedDirType = TYPE_DIR_OTHER;

	private ImageCacheManager manager = ImageCacheManager.getInstance();

	public void setCachedDirType(int dirType) {
		this.cachedDirType = dirType;
	}

	public Bitmap loadImage(String imageURL, boolean isDownloadWhenNotCached) {
		Bitmap resultBitmap;
		if (imageURL == null) {
			resultBitmap = null;
		} else {
			// 先从内存中查找
			resultBitmap = loadFromMemory(imageURL);

			// 从内存中找不到，则在本地缓存中查找
			if (resultBitmap == null) {
				resultBitmap = loadFromCachedDir(imageURL);
			}

			// 本地缓存中找不到，如果需要下载，则进行下载
			if (resultBitmap == null && isDownloadWhenNotCached) {
				String saveToFilePath = null;
				// TYPE_DIR_OTHER falls through into default, which only breaks, so the result is
				// the same as an explicit break.
				switch (cachedDirType) {
				case TYPE_DIR_DAILY:
					saveToFilePath = SDCardIO
							.getDailyRecommendCacheImageFilePath(imageURL);
					break;

				case TYPE_DIR_OTHER:
					saveToFilePath = SDCardIO.getOtherImageCacheFilePath(imageURL);
				default:
					break;
				}

				boolean success = HttpClient.downloadFile(imageURL, new File(
						saveToFilePath));

				// On failure, any partial file is deleted so a later loadFromCachedDir cannot
				// decode a broken image.
				if (success) {
					// 进行下载后，再从本地文件中获取bitmap
					resultBitmap = FileSystemUtil.decodeImageToSuitableSize(saveToFilePath);
					// 把下载好的bitmap放入到内存中
					manager.add(imageURL.hashCode(), resultBitmap);
				} else {
					SDCardIO.deleteFileByFilePath(saveToFilePath);
					resultBitmap = null;
				}
			}
		}
		return resultBitmap;

	}

	private Bitmap loadFromMemory(String imageURL) {
		Bitmap bitmap = null;
		// A blank or whitespace-only URL skips the cache and returns null. A null URL never gets
		// here because loadImage checks it first.
		if (!TextUtils.isEmpty(imageURL.trim())) {
			int key = imageURL.hashCode();
			bitmap = manager.getBitmap(key);
		}
		return bitmap;
	}

	private Bitmap loadFromCachedDir(String imageURL) {
		// The daily-recommend path is tried first and the other-images path only when that gives
		// null. This holds whatever cachedDirType is set to.
		String tempCachedImageFilePath = SDCardIO
				.getDailyRecommendCacheImageFilePath(imageURL);

		Bitmap resultBitmap = SDCardIO
				.getBitmapFromCachedFile(tempCachedImageFilePath);

		if (resultBitmap == null) {
			resultBitmap = SDCardIO
					.getBitmapFromCachedFile(SDCardIO.getOtherImageCacheFilePath(imageURL));
		}

		return resultBitmap;
	}
}
