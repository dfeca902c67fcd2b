package com.zalratec.laputa.client.drawable;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

/**
 * Fades from the start bitmap to the end bitmap over the duration given to startTransition,
 * redrawing through its callback until done. With cross-fade enabled the start bitmap fades out
 * while the end one fades in; otherwise the start stays opaque under the end.
 */
public class CrossFadeDrawable extends Drawable {
	private final Bitmap mStart;
	private Bitmap mEnd;
	private final Paint mStartPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private final Paint mEndPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private boolean mCrossFade;
	private int mAlpha = 0xFF;
	private int mDuration;
	/** -1 while no transition was started. */
	private long mStartTime = -1;

	public CrossFadeDrawable(Bitmap start, Bitmap end) {
		mStart = start;
		mEnd = end;
	}

	public void setCrossFadeEnabled(boolean enabled) {
		mCrossFade = enabled;
	}

	public void setEnd(Bitmap end) {
		mEnd = end;
	}

	public void startTransition(int durationMillis) {
		mDuration = durationMillis;
		mStartTime = SystemClock.uptimeMillis();
		invalidateSelf();
	}

	@Override
	public void draw(Canvas canvas) {
		float done = 0f;
		if (mStartTime >= 0) {
			done = mDuration <= 0 ? 1f
					: Math.min(1f, (SystemClock.uptimeMillis() - mStartTime) / (float) mDuration);
		}
		int endAlpha = (int) (mAlpha * done);
		Rect b = getBounds();
		if (mStart != null && !mStart.isRecycled() && (done < 1f || !mCrossFade || mEnd == null)) {
			mStartPaint.setAlpha(mCrossFade && mEnd != null ? mAlpha - endAlpha : mAlpha);
			canvas.drawBitmap(mStart, b.left, b.top, mStartPaint);
		}
		if (mEnd != null && !mEnd.isRecycled() && endAlpha > 0) {
			mEndPaint.setAlpha(endAlpha);
			canvas.drawBitmap(mEnd, b.left, b.top, mEndPaint);
		}
		if (mStartTime >= 0 && done < 1f) {
			invalidateSelf();
		}
	}

	@Override
	public int getIntrinsicWidth() {
		return mStart == null ? -1 : mStart.getWidth();
	}

	@Override
	public int getIntrinsicHeight() {
		return mStart == null ? -1 : mStart.getHeight();
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}

	@Override
	public void setAlpha(int alpha) {
		mAlpha = alpha;
		invalidateSelf();
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		mStartPaint.setColorFilter(cf);
		mEndPaint.setColorFilter(cf);
	}
}
