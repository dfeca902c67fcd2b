/*
 * Builds and caches the bitmap drawables shown as book covers. getCachedCover checks a
 * weak-reference map keyed by cover path; on a miss it loads the image through
 * NativeImageLoaderService and reshapes it by its exact pixel size into a framed cover. A failed
 * load caches NULL_DRAWABLE, so the caller's default comes back. getCachedDefaultCover keeps one
 * soft-referenced copy of a default cover per upper-cased file extension, with that extension
 * drawn on it. The shadow helpers share the static paints and a single scale Matrix that is handed
 * out under a lock on Bitmap.class.
 */
package com.zalratec.laputa.util.ebook;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Shader.TileMode;

import com.zalratec.areader.R;
import com.zalratec.laputa.client.drawable.FastBitmapDrawable;
import com.zalratec.laputa.client.ui.MainScrollableTabActivity;
import com.zalratec.laputa.manager.image.NativeImageLoaderService;
import com.zalratec.laputa.util.BreakTextUtil;
import com.zalratec.laputa.util.sdcard.SDCardIO;

import java.io.File;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.HashMap;

import org.geometerplus.zlibrary.ui.android.library.ZLAndroidApplication;

public class EBookImageUtil {

	/**
	 * Pixel sizes converted from dip at class load; every cover built by
	 * convertBitmapToLaputaBitmap is sized to these.
	 */
	public static final int COVER_WIDTH=BreakTextUtil.dipToPixel(97);
	public static final int COVER_HEIGHT=BreakTextUtil.dipToPixel(110);
	/**
	 * Point on the default cover bitmap, in pixels, where the rotated file-type label is centred.
	 */
	public static final int TYPE_CENTER_X=BreakTextUtil.dipToPixel(82);
	public static final int TYPE_CENTER_Y=BreakTextUtil.dipToPixel(100);
	  
    private EBookImageUtil() {
    }
    
    /**
     * The path is resolved relative to the shelf cache directory, and the memory entry is dropped
     * so the next getCachedCover reloads it.
     */
    public static void deleteCover(String bookCoverPath) {
    	new File(new File(SDCardIO.getShelfBookCacheDir()),bookCoverPath).delete();
    	sArtCache.remove(bookCoverPath);
    }
    

    
    /**
     * Evicts only the in-memory entry; the file on disk stays.
     */
    public static void deleteCachedCover(String bookCoverPath) {
        sArtCache.remove(bookCoverPath);
    }
    
    /**
     * Counts map entries, including NULL_DRAWABLE placeholders and entries whose weak reference
     * has already been cleared.
     */
    public static int getCacheSize() {
        return sArtCache.size();
    }
    
    private static final Paint EDGE_PAINT = new Paint();
    private static final Paint END_EDGE_PAINT = new Paint();
    private static final Paint FOLD_PAINT = new Paint();
    private static final Paint SHADOW_PAINT = new Paint();
    private static final Paint SCALE_PAINT = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    
    /**
     * ARGB colours: the edge gradient runs from black at alpha 0x7f to fully transparent across x
     * = 0 to 4 pixels.
     */
    private static final int EDGE_COLOR_START = 0x7f000000;
    private static final int EDGE_COLOR_END = 0x00000000;
    private static final float EDGE_START = 0f;
    private static final float EDGE_END = 4f;
    private static final int FOLD_COLOR_START = 0x00000000;
    private static final int FOLD_COLOR_END = 0x26000000;
    /**
     * The fold band spans x = 5 to 13, transparent at both ends and peaking at alpha 0x26 at x =
     * 9.
     */
    private static final float FOLD_START = 5f;
    private static final float FOLD_END = 13f;
    private static final int END_EDGE_COLOR_START = 0x00000000;
    private static final int END_EDGE_COLOR_END = 0x4f000000;
    private static final int SHADOW_COLOR = 0x99000000;
    /**
     * The shadow layer blurs with half this value (6), while createBitmap pads the output by the
     * full 12 pixels.
     */
    private static final float SHADOW_RADIUS = 12f;
    
    static {
        // With CLAMP, the end colours continue past the gradient's x range, so the paints can fill
        // rectangles of any width.
        Shader shader = new LinearGradient(EDGE_START, 0, EDGE_END, 0,
                EDGE_COLOR_START, EDGE_COLOR_END, TileMode.CLAMP);
        EDGE_PAINT.setShader(shader);
        shader = new LinearGradient(EDGE_START, 0, EDGE_END, 0,
        		END_EDGE_COLOR_START, END_EDGE_COLOR_END, TileMode.CLAMP);
        END_EDGE_PAINT.setShader(shader);
        shader = new LinearGradient(FOLD_START, 0, FOLD_END, 0,
                new int[] { FOLD_COLOR_START, FOLD_COLOR_END, FOLD_COLOR_START }, new float[] { 0, .5f, 1 },
                TileMode.CLAMP);
        FOLD_PAINT.setShader(shader);
        // The zero offset spreads the shadow evenly on all sides; the opaque black fill is what
        // casts it when the rectangle is drawn behind the image.
        SHADOW_PAINT.setShadowLayer(SHADOW_RADIUS / 2, 0, 0, SHADOW_COLOR);
        SHADOW_PAINT.setAntiAlias(true);
        SHADOW_PAINT.setFilterBitmap(true);
        SHADOW_PAINT.setColor(0xff000000);
        SHADOW_PAINT.setStyle(Style.FILL);
    }
    
    /**
     * Sentinel cached for covers that failed to load, so the path is not retried while the entry
     * lives. Since this is a static field, its weak reference never clears; getCachedCover swaps
     * it for the caller's default before returning.
     */
    public static final FastBitmapDrawable NULL_DRAWABLE=new FastBitmapDrawable(null);
    /**
     * Weak references let a cover be collected once nothing else holds the drawable; the key then
     * maps to a cleared reference until it is reloaded or removed.
     */
    private static final HashMap<String, WeakReference<FastBitmapDrawable>> sArtCache = new HashMap<String, WeakReference<FastBitmapDrawable>>();
    /**
     * Soft references survive until memory is low; keys are upper-cased extensions such as "EPUB".
     */
    private static final HashMap<String, SoftReference<FastBitmapDrawable>> sDefaultCoverCache = new HashMap<String, SoftReference<FastBitmapDrawable>>();
    /**
     * Created on the first loadCover call and reused afterwards.
     */
    private static NativeImageLoaderService mNativeImageLoaderService = null;
    
    public static final String[] sBookTypes=new String[]{"PDF", "TXT", "EPUB", "MOBI", "HTML", "CHM"};
    
    /**
     * The label is the text after the last dot, upper-cased: "/sd/a.epub" gives "EPUB". With no
     * dot, lastIndexOf is -1 and the whole path becomes the label. Only the type is part of the
     * key, so the first defaultCover used for a type is kept while its reference lives, and later
     * ones are ignored.
     */
    public static FastBitmapDrawable getCachedDefaultCover(String fullPath,FastBitmapDrawable defaultCover) {
    	int index=fullPath.lastIndexOf(".");
    	String type=fullPath.substring(index+1, fullPath.length()).toUpperCase();
    	
    	SoftReference<FastBitmapDrawable> reference = sDefaultCoverCache.get(type);
        FastBitmapDrawable drawable = null;
        if (reference != null) {
            drawable = reference.get();
        }
        // Rebuilds when there was no entry or the soft reference has been cleared.
        if (drawable == null) {
            drawable = generateDefaultCover(type,defaultCover);
            sDefaultCoverCache.put(type, new SoftReference<FastBitmapDrawable>(drawable));
        }
        return drawable;
    }
    
    /**
     * The default bitmap is copied as mutable ARGB_8888, so the caller's drawable is left
     * unchanged. White 10 dip text is drawn centred at TYPE_CENTER after rotating the canvas by
     * about -45 degrees, so the label runs diagonally.
     */
    private static final FastBitmapDrawable generateDefaultCover(String type,FastBitmapDrawable defaultCover) {
    	Canvas canvas = new Canvas();
    	Bitmap cover =defaultCover.getBitmap().copy(Config.ARGB_8888, true);
        canvas.setBitmap(cover);
        Paint paint=new Paint();
        paint.setAntiAlias(true);
        paint.setTextAlign(Align.CENTER);
        paint.setTextSize(BreakTextUtil.dipToPixel(10));
        paint.setColor(Color.WHITE);
        canvas.translate(TYPE_CENTER_X, TYPE_CENTER_Y);
        canvas.rotate(-44.99f);
        canvas.drawText(type, 0, 0, paint);
        return new FastBitmapDrawable(cover);
    }

    public static FastBitmapDrawable getCachedCover(String bookCoverPath,String fullPath, FastBitmapDrawable defaultCover,String bookSource) {
    	FastBitmapDrawable img=null;
    	WeakReference<FastBitmapDrawable> reference = sArtCache.get(bookCoverPath);
        if (reference != null) {
            img = reference.get();
        }
        if (img == null) {
            final Bitmap cover = loadCover(bookCoverPath);
            if (cover != null) {
            	Bitmap laputaCover=convertBitmapToLaputaBitmap(cover);
                img = new FastBitmapDrawable(laputaCover);
                // Only the converted bitmap is kept in the drawable, so the loaded source is
                // recycled.
                cover.recycle();
            } else {
                img = NULL_DRAWABLE;
            }
            sArtCache.put(bookCoverPath, new WeakReference<FastBitmapDrawable>(img));
        }
        // The default is returned to the caller but is not cached under this path.
        return img == NULL_DRAWABLE ? defaultCover : img;
    }
    
    /**
     * The layout is chosen by exact raw pixel size, not dip. A 97x114 image is scaled straight to
     * the cover size. An 81, 82 or 84 by 101 image goes onto the white-topped background. Any
     * other size, for example 200x300, is framed on book_cover_bg.
     */
    public static Bitmap convertBitmapToLaputaBitmap(Bitmap cover){
    	int width=cover.getWidth();
    	int height=cover.getHeight();
    	Bitmap laputaCover=null;
    	if(height==114 && width==97){
    		laputaCover=Bitmap.createScaledBitmap(cover, EBookImageUtil.COVER_WIDTH, EBookImageUtil.COVER_HEIGHT, true);
    	}else if((height==101 && width==82)||(height==101 && width==84)||(height==101 && width==81)){
    		laputaCover=createBookCoverWithTopWhite(cover);
    	}else{
    		laputaCover=createBookCover(cover, EBookImageUtil.COVER_WIDTH, EBookImageUtil.COVER_HEIGHT);
    	}
		return laputaCover;
    	
    }

    /**
     * Detaches each live drawable's callback so it no longer points at a view; the entries
     * themselves are kept.
     */
    public static void cleanupCache() {
        for (WeakReference<FastBitmapDrawable> reference : sArtCache.values()) {
            FastBitmapDrawable bitmap = reference.get();
            if (bitmap != null) {
                bitmap.setCallback(null);
            }
        }
    }

    /**
     * Clears only the per-path cover cache; the default-cover cache is untouched.
     */
    public static void clearCache() {
        sArtCache.clear();
    }
    
    public static class ExpiringBitmap {
        public Calendar lastModified;
        public Bitmap bitmap;
    }
    
    /**
     * The scale is the smaller of the two ratios, so the aspect ratio is kept. For example,
     * 200x400 into 100x100 gives ratios 0.5 and 0.25, scale 0.25 and a 50x100 image. With filter
     * false, the result is padded to 62x112.
     */
    public static Bitmap createShadow(Bitmap bitmap, int desWidth, int desHeight) {
        if (bitmap == null)
            return null;
        int bmpWidth = bitmap.getWidth();
        int bmpHeight = bitmap.getHeight();
        final float ratioW;
        final float ratioH;
        final float scale;
        ratioW = desWidth / (float) bmpWidth;
        ratioH = desHeight / (float) bmpHeight;
        scale = Math.min(ratioW, ratioH);
        bmpWidth = (int) (bmpWidth * scale);
        bmpHeight = (int) (bmpHeight * scale);
        return createScaledBitmap(bitmap, bmpWidth, bmpHeight, SHADOW_RADIUS, false, SHADOW_PAINT);
    } 
    
    public static Bitmap createBookCover(Bitmap cover, int width, int height) {
		Resources res=ZLAndroidApplication.Instance().getApplicationContext().getResources();
    	Bitmap bgBmp=BitmapFactory.decodeResource(res, R.drawable.book_cover_bg);
    	Bitmap scaledBg=generateScaledCoverBg(bgBmp);
    	boolean mutable=scaledBg.isMutable();
    	Bitmap resultBitmap;
    	// A Canvas cannot wrap an immutable bitmap, so an immutable background is first copied
    	// onto a fresh ARGB_8888 bitmap. A mutable one is drawn on directly.
    	if(mutable){
    		resultBitmap=scaledBg;
    	}else{
    		resultBitmap=Bitmap.createBitmap(scaledBg.getWidth(), scaledBg.getHeight(), Config.ARGB_8888);
    	}
		Canvas canvas=new Canvas(resultBitmap);
    	if(!mutable)
			canvas.drawBitmap(scaledBg, 0, 0, null);
		// The picture is scaled without filtering to 75x106 dip and placed 17 dip from the left
		// and 4 dip from the top of the frame.
		canvas.translate(BreakTextUtil.dipToPixel(17), BreakTextUtil.dipToPixel(4));
		cover=Bitmap.createScaledBitmap(cover, BreakTextUtil.dipToPixel(75), BreakTextUtil.dipToPixel(106), false);
		canvas.drawBitmap(cover,0,0,null);
		cover.recycle();
		// When mutable, the background may itself be the returned bitmap, so it is recycled only
		// on the immutable path.
		if(!mutable)
			bgBmp.recycle();
		return resultBitmap;
  }
    
  /**
   * Returns the input unchanged when it already has the cover size. Otherwise it returns a
   * filtered scaled copy and recycles the input, so callers must not touch bgBmp after a rescale.
   */
  private static final Bitmap generateScaledCoverBg(Bitmap bgBmp) {
  	int bmpWidth = bgBmp.getWidth();
      int bmpHeight = bgBmp.getHeight();
      if(bmpWidth==EBookImageUtil.COVER_WIDTH && bmpHeight==EBookImageUtil.COVER_HEIGHT) return bgBmp;
      Bitmap newBmp=Bitmap.createScaledBitmap(bgBmp, EBookImageUtil.COVER_WIDTH, EBookImageUtil.COVER_HEIGHT, true);
      bgBmp.recycle();
      return newBmp;
  }
    
    /**
     * Uses the same pattern as createBookCover on book_cover_none, without rescaling the
     * background. The picture is scaled to 81x101 dip and placed at (4, 10) dip. Resources come
     * from MainScrollableTabActivity.sInstance, which must already be set.
     */
    public static Bitmap createBookCoverWithTopWhite(Bitmap coverPicture) {
    	  Resources res=MainScrollableTabActivity.sInstance.getResources();
      	Bitmap bgBmp=BitmapFactory.decodeResource(res, R.drawable.book_cover_none);
      	boolean mutable=bgBmp.isMutable();
      	Bitmap resultBitmap;
      	if(mutable){
      		resultBitmap=bgBmp;
      	}else{
      		resultBitmap=Bitmap.createBitmap(bgBmp.getWidth(), bgBmp.getHeight(), Config.ARGB_8888);
      	}
  		Canvas canvas=new Canvas(resultBitmap);
  		if(!mutable)
  			canvas.drawBitmap(bgBmp, 0, 0, null);
  		canvas.translate(BreakTextUtil.dipToPixel(4), BreakTextUtil.dipToPixel(10));
  		coverPicture=Bitmap.createScaledBitmap(coverPicture, BreakTextUtil.dipToPixel(81), BreakTextUtil.dipToPixel(101), false);
  		canvas.drawBitmap(coverPicture,0,0,null);	
  		coverPicture.recycle();
  		if(!mutable)
  			bgBmp.recycle();
  		return resultBitmap;
    }
    
    private static Bitmap loadCover(String cover) {
		if (mNativeImageLoaderService == null) {
			mNativeImageLoaderService = new NativeImageLoaderService();
		}
		return mNativeImageLoaderService.loadImageByPath(cover);
	}
    
    /**
     * The matrix is taken and nulled under the lock, so two callers never share it. A concurrent
     * caller builds its own, and whichever finishes last stores its matrix back.
     */
    private static volatile Matrix sScaleMatrix;
    private static Bitmap createScaledBitmap(Bitmap src, int dstWidth, int dstHeight,
            float shadowHeight, boolean filter, Paint paint) {
        Matrix m;
        synchronized (Bitmap.class) {
            m = sScaleMatrix;
            sScaleMatrix = null;
        }
        if (m == null) {
            m = new Matrix();
        }
        final int width = src.getWidth();
        final int height = src.getHeight();
        final float sx = dstWidth / (float) width;
        final float sy = dstHeight / (float) height;
        m.setScale(sx, sy);
        Bitmap b = createBitmap(src, 0, 0, width, height, m, shadowHeight, filter, paint);
        synchronized (Bitmap.class) {
            sScaleMatrix = m;
        }
        return b;
    }
    
   /**
    * The canvas is shifted by half the shadow size so the shadow shows on every side. The width
    * gains the full shadow size; the height gains the full size, or only half when filter is set.
    * A null or identity matrix also drops the paint, so no shadow rectangle is drawn. Otherwise
    * the canvas is moved by the mapped rect's negative origin and the matrix is applied. The
    * source-sized rectangle and image are then drawn transformed, with the image filtered through
    * SCALE_PAINT. Example: a 200x400 source at scale 0.25 maps to 50x100 inside a 62x112 bitmap.
    */
   private static Bitmap createBitmap(Bitmap source, int x, int y, int width, int height,
           Matrix m, float shadowHeight, boolean filter, Paint paint) {
       Canvas canvas = new Canvas();
       canvas.translate(shadowHeight / 2, shadowHeight / 2);
       Rect srcR = new Rect(x, y, x + width, y + height);
       RectF dstR = new RectF(0, 0, width, height);
       final Bitmap bitmap;
       if (m == null || m.isIdentity()) {
           bitmap = Bitmap.createBitmap((int) shadowHeight + width, (int) (filter ? shadowHeight / 2 : shadowHeight) + height, Config.ARGB_8888);
           paint = null;
       } else {
           RectF deviceR = new RectF();
           m.mapRect(deviceR, dstR);
           int neww = Math.round(deviceR.width());
           int newh = Math.round(deviceR.height());
           bitmap = Bitmap.createBitmap((int) shadowHeight + neww, (int) (filter ? shadowHeight / 2 : shadowHeight) + newh, Config.ARGB_8888);
           canvas.translate(-deviceR.left, -deviceR.top);
           canvas.concat(m);
       }
       canvas.setBitmap(bitmap);
       if (paint != null)
           canvas.drawRect(0, 0, width, height, paint);
       canvas.drawBitmap(source, srcR, dstR, SCALE_PAINT);
       return bitmap;
   }
	   
}
