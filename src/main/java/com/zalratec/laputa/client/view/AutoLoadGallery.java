package com.zalratec.laputa.client.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Gallery;

/**
 * Gallery of the daily recommended covers (TodayImageAdapter, which queues its images itself).
 */
@SuppressWarnings("deprecation")
public class AutoLoadGallery extends Gallery {
	public AutoLoadGallery(Context context) {
		super(context);
	}

	public AutoLoadGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AutoLoadGallery(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
