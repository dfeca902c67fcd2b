/*
 * Lists BookInfo entries with a cover, the book name and the author. Covers come from
 * NativeImageLoaderService keyed by book name, and the shelf's shared default cover is used when
 * nothing loads. getItem and getItemId both return the position itself, so callers index mBooks on
 * their own.
 */
package com.zalratec.laputa.client.adapter.shelf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalratec.areader.R;
import com.zalratec.laputa.client.drawable.FastBitmapDrawable;
import com.zalratec.laputa.client.ui.shelf.BookShelfActivity;
import com.zalratec.laputa.client.viewholder.BookViewHolder;
import com.zalratec.laputa.manager.image.NativeImageLoaderService;
import com.zalratec.laputa.model.BookInfo;

import java.util.ArrayList;

public class SortBookListAdapter extends SmallImageBaseAdapter {
	private final LayoutInflater mLayoutInflater;
	private ArrayList<BookInfo> mBooks = new ArrayList<BookInfo>();
	private FastBitmapDrawable mDefaultCover;
	private NativeImageLoaderService mNativeImageLoaderService;

	public SortBookListAdapter(Context context, ArrayList<BookInfo> books) {
		super(context);
		mBooks = books;
		mLayoutInflater = LayoutInflater.from(context);
		// BookShelfActivity.sInstance must already exist when this adapter is constructed.
		mDefaultCover = BookShelfActivity.sInstance.getDefaultCover();
		mNativeImageLoaderService = new NativeImageLoaderService();
	}

	@Override
	public int getCount() {
		return mBooks == null ? 0 : mBooks.size();
	}

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position, not the BookInfo at that position.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView title;
		TextView author;
		BookViewHolder holder;

		// A new row is inflated and its views cached in a BookViewHolder only when no recycled
		// view is given; otherwise the cached views are reused.
		if (convertView == null) {
			convertView = mLayoutInflater.inflate(R.layout.sort_book_list_item,
					null);
			holder = new BookViewHolder();
			holder.cover = (ImageView) convertView.findViewById(R.id.sort_bookcover);
			title = (TextView) convertView.findViewById(R.id.line1);
			holder.title = title;
			author = (TextView) convertView.findViewById(R.id.line2);
			holder.author = author;
			convertView.setTag(holder);
		} else {
			holder = (BookViewHolder) convertView.getTag();
			title = holder.title;
			ImageView cover = holder.cover;
			author = holder.author;
		}
		// Clamps the position into the list's range; for example, position 5 with 3 books becomes
		// 2.
		position = position < 0 ? 0 : position;
		position = position >= mBooks.size() ? mBooks.size() - 1 : position;
		BookInfo item = mBooks.get(position);
		// The book name is the image lookup key, so books with equal names share a cover.
		Bitmap bitmap = mNativeImageLoaderService.loadImage(item.getBookName());
		if (null != bitmap) {
			holder.cover.setImageDrawable(new BitmapDrawable(bitmap));
		} else {
			holder.cover.setImageDrawable(mDefaultCover);
		}
		title.setText(item.getBookName());
		author.setText(item.getBookAuthorName());
		// The superclass is called after binding, with the clamped position, and its return value
		// is ignored.
		super.getView(position, convertView, parent);
		return convertView;
	}

	public void refreshData() {
		notifyDataSetChanged();
	}
}
