/*
 * Keeps decoded bitmaps in a process-wide SparseArray of weak references keyed by an int hash of a
 * file path, and maps image URLs to cache files named by the URL's hash. loadBitmap returns the
 * in-memory bitmap while it is still reachable; otherwise it decodes the file and records the
 * result. isImageCacheValid uses the cache file path's hashCode as its memory key, which is the
 * same key loadBitmap uses for that path. Entries hold bitmaps only weakly, so any lookup may find
 * a collected bitmap and must treat it as a miss.
 */
package com.zalratec.laputa.manager;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.SparseArray;

import com.zalratec.laputa.util.sdcard.SDCardIO;

import java.io.File;
import java.lang.ref.WeakReference;

public class ImageCacheManager {

    private static ImageCacheManager sInstance = null;
    private final String TAG = ImageCacheManager.class.getSimpleName();
    /**
     * System display density, applied to each bitmap in decodeBitmapInternal.
     */
    private final int mDensityDpi = Resources.getSystem().getDisplayMetrics().densityDpi;
    /**
     * Static, so every caller shares one map; the weak values let the garbage collector reclaim
     * bitmaps that nothing else holds.
     */
    static SparseArray<WeakReference<Bitmap>> sCacheImages = new SparseArray<WeakReference<Bitmap>>();

    /**
     * get instance of ImageCacheManager
     */
    public synchronized static ImageCacheManager getInstance() {
        if (sInstance == null) sInstance = new ImageCacheManager();
        return sInstance;
    }

    public Bitmap getBitmap(int key){
        WeakReference<Bitmap> bitmapWeakReference;
        Bitmap cacheImage = null;
        // Returns null for a missing entry, a collected bitmap, or one that has already been
        // recycled.
        if((sCacheImages.size() == 0) || (sCacheImages.get(key) == null)){
            return null;
        }else{
            bitmapWeakReference = sCacheImages.get(key);
            if((bitmapWeakReference != null)
                    && (bitmapWeakReference.get() != null)
                    && (!bitmapWeakReference.get().isRecycled())){
                cacheImage = bitmapWeakReference.get();
            }
        }
        return cacheImage;
    }

    public WeakReference<Bitmap> getWeakBitmap(int key){
        return (sCacheImages.size() == 0) ? null : sCacheImages.get(key);
    }

    public void add(int key, Bitmap bitmap){
        // An existing key is kept as is, even if its bitmap has been collected; only loadBitmap's
        // put replaces such an entry.
        if(sCacheImages.get(key) == null){
            sCacheImages.put(key, new WeakReference<Bitmap>(bitmap));
        }
    }

    public boolean remove (int key){
        if(sCacheImages.get(key) != null){
            sCacheImages.delete(key);
            return true;
        }
        return false;
    }


    public boolean isImageCacheValid(String url) {
        return isImageCacheValid(SDCardIO.getImageCacheDirPath(), url);
    }

    public boolean isImageCacheValid(String parentpath, String url) {
        File cacheFile = getImageCacheFile(parentpath, url);
        SparseArray<WeakReference<Bitmap>> refs = sCacheImages;

        boolean isImageCached = false;
        boolean isImageFileExist = false;
        if (cacheFile != null) {
            // Same key loadBitmap uses when it is given this file's path.
            int key = cacheFile.getPath().hashCode();
            WeakReference<Bitmap> bitmapRef = refs.get(key);
            if (bitmapRef != null) {
                Bitmap cacheImage = bitmapRef.get();
                if (cacheImage != null) {
                    isImageCached = true;
                }
            }
            isImageFileExist = cacheFile.exists();
        }

        // True if either copy exists; the in-memory check does not look at isRecycled.
        return (isImageCached || isImageFileExist);
    }

    public void ensureCacheDir (String parentpath) {
        File cacheDir = new File(parentpath);
        if ( !cacheDir.exists() ) {
            cacheDir.mkdirs();
        }
    }

    public File getImageCacheFile(String url) {
        return getImageCacheFile(SDCardIO.getImageCacheDirPath(), url);
    }

    public File getImageCacheFile(String parentpath, String url) {
        File targetFile = null;
        // Returns null for an empty URL or a null parent path; otherwise it creates the directory
        // as a side effect.
        if ( !TextUtils.isEmpty(url) && (parentpath != null)) {
            ensureCacheDir(parentpath);
            // The file name is the URL's hashCode as eight lowercase hex digits; for example, 255
            // gives 000000ff and -1 gives ffffffff.
            targetFile = new File(parentpath, String.format("%08x", url.hashCode()));
        }

        return targetFile;
    }

    public Bitmap loadBitmap(String path) {
        if ( TextUtils.isEmpty(path) ) {
            return null;
        }

        int key = path.hashCode();
        Bitmap bitmap = null;

        SparseArray<WeakReference<Bitmap>> refs = sCacheImages;
        WeakReference<Bitmap> bitmapRef = refs.get( key );
        if ( bitmapRef != null ) {
            bitmap = bitmapRef.get();
        }

        if ( bitmap == null ) {
            bitmap = decodeBitmapInternal(path, key, refs);
        }

        return bitmap;
    }

    public void clearCache() {
        // Clears each reference but keeps its key, so remove still finds the key and add will not
        // replace it until loadBitmap decodes the file again.
        for (int i=0; i<sCacheImages.size(); i++) {
            WeakReference<Bitmap> reference = sCacheImages.valueAt(i);
            if (reference != null) {
                reference.clear();
            }
        }

        System.gc();
    }

    private Bitmap decodeBitmapInternal(String path, int key, SparseArray<WeakReference<Bitmap>> refs){
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        if (bitmap != null) {
            // Tags the bitmap with the system density before caching it; a failed decode returns
            // null and stores nothing.
            bitmap.setDensity(mDensityDpi);
            WeakReference<Bitmap> bitmapRef = new WeakReference<Bitmap>(bitmap);
            refs.put(key, bitmapRef);
        }
        return bitmap;
    }
}
