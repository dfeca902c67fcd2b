/*
 * Three public view references for a book row, with no methods or state beyond them.
 */
package com.zalratec.laputa.client.viewholder;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * Tag of one book row: cover, title and author.
 */
public class BookViewHolder {
	public ImageView cover;
	public TextView title;
	public TextView author;
}
