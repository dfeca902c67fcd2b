/*
 * Public fields for a shelf cell: its views, a CrossFadeDrawable for the cover and the shown
 * BookInfo, with no methods.
 */
package com.zalratec.laputa.client.viewholder;

import android.widget.ImageView;
import android.widget.TextView;

import com.zalratec.laputa.client.drawable.CrossFadeDrawable;
import com.zalratec.laputa.model.BookInfo;

/**
 * Tag of one shelf cell. queryCover marks a cell whose cover is still to be loaded.
 */
public class ShelfBookViewHolder {
	public TextView title;
	public ImageView cover;
	public CrossFadeDrawable transition;
	public BookInfo bookInfo;
	public boolean queryCover;
}
