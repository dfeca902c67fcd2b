package org.geometerplus.zlibrary.ui.android.view;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;

/**
 * Measures and draws text for the views, on the canvas given to beginPaint. One instance is shared.
 */
public final class ZLAndroidPaintContext {
	private static ZLAndroidPaintContext ourInstance;

	public static ZLAndroidPaintContext Instance() {
		if (ourInstance == null) {
			ourInstance = new ZLAndroidPaintContext();
		}
		return ourInstance;
	}

	private final Paint myTextPaint = new Paint();
	private final Paint myFillPaint = new Paint();
	private final Paint.FontMetricsInt myMetrics = new Paint.FontMetricsInt();
	private Canvas myCanvas;
	private int myWidth;
	private int myHeight;
	private String myFontFamily;

	private ZLAndroidPaintContext() {
		myTextPaint.setAntiAlias(true);
		myTextPaint.setLinearText(false);
		myTextPaint.setSubpixelText(true);
	}

	public void beginPaint(Canvas canvas) {
		myCanvas = canvas;
	}

	public void endPaint() {
		myCanvas = null;
	}

	public void setSize(int w, int h, int scrollbarWidth) {
		myWidth = w - scrollbarWidth;
		myHeight = h;
	}

	public int getWidth() {
		return myWidth;
	}

	public int getHeight() {
		return myHeight;
	}

	public void setTextSize(float textSize) {
		myTextPaint.setTextSize(textSize);
	}

	public void setFontFamily(String family) {
		if (family != null && !family.equals(myFontFamily)) {
			myFontFamily = family;
			myTextPaint.setTypeface(Typeface.create(family, Typeface.NORMAL));
		}
	}

	public void setTypeface(Typeface typeface) {
		myFontFamily = null;
		myTextPaint.setTypeface(typeface);
	}

	public void setTextColor(int argb) {
		myTextPaint.setColor(argb);
	}

	public int getStringWidth(char[] text, int offset, int length) {
		return (int) Math.ceil(myTextPaint.measureText(text, offset, length));
	}

	/**
	 * Height of a line of text at the current size, at least 1.
	 */
	public int getStringHeight() {
		myTextPaint.getFontMetricsInt(myMetrics);
		return Math.max(1, myMetrics.descent - myMetrics.ascent);
	}

	public int getDescent() {
		myTextPaint.getFontMetricsInt(myMetrics);
		return myMetrics.descent;
	}

	public void clear(int argb) {
		if (myCanvas != null) {
			myCanvas.drawColor(argb);
		}
	}

	public void fillRectangle(int x0, int y0, int x1, int y1, int argb) {
		if (myCanvas != null) {
			myFillPaint.setColor(argb);
			myCanvas.drawRect(x0, y0, x1, y1, myFillPaint);
		}
	}

	/**
	 * Draws the characters with their baseline at y.
	 */
	public void drawString(int x, int y, char[] text, int offset, int length) {
		if (myCanvas != null) {
			myCanvas.drawText(text, offset, length, x, y, myTextPaint);
		}
	}
}
