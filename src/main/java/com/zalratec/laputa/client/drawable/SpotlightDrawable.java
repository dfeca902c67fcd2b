package com.zalratec.laputa.client.drawable;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.zalratec.areader.R;

/**
 * Selector image of the shelf: the spot_light picture stretched over the selected cell. It is
 * drawn only while the owning view's window has focus, so no light shows under a dialog.
 */
public class SpotlightDrawable extends Drawable {
	private final View mView;
	private final Bitmap mBitmap;
	private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);

	public SpotlightDrawable(Context context, View view) {
		mView = view;
		mBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.spot_light);
	}

	@Override
	public void draw(Canvas canvas) {
		if (mBitmap != null && mView.hasWindowFocus()) {
			canvas.drawBitmap(mBitmap, null, getBounds(), mPaint);
		}
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}

	@Override
	public void setAlpha(int alpha) {
		mPaint.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		mPaint.setColorFilter(cf);
	}
}
