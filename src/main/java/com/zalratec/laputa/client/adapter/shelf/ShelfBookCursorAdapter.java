/*
 * Binds rows of the activity's cursor to shelf grid cells. newView inflates a cell and attaches a
 * ShelfBookViewHolder, and bindView then reads the current row into that holder and picks its
 * cover. One scaled default cover bitmap, built in the constructor, is shared by every cell, by
 * each cell's CrossFadeDrawable and by getDefaultCover. While the activity reports a fling or a
 * pending covers update, bindView shows the default cover and sets queryCover so the cell is
 * marked for a later cover query.
 */
package com.zalratec.laputa.client.adapter.shelf;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView.OnScrollListener;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalratec.areader.R;
import com.zalratec.laputa.client.drawable.CrossFadeDrawable;
import com.zalratec.laputa.client.drawable.FastBitmapDrawable;
import com.zalratec.laputa.client.ui.shelf.BookShelfActivity;
import com.zalratec.laputa.client.viewholder.ShelfBookViewHolder;
import com.zalratec.laputa.model.BookInfo;
import com.zalratec.laputa.util.ebook.EBookImageUtil;

public class ShelfBookCursorAdapter extends CursorAdapter {
	private final LayoutInflater mInflater;
	private Bitmap mDefaultCoverBitmap;
	private FastBitmapDrawable mDefaultCover;
	BookShelfActivity mContext;

	public ShelfBookCursorAdapter(BookShelfActivity context) {
		super(context, context.getCursor());
		this.mContext = context;
		this.mInflater = LayoutInflater.from(context);
		// The resource is decoded at full size, scaled to COVER_WIDTH by COVER_HEIGHT, and then
		// recycled, because only the scaled copy is kept.
		Bitmap defaultCoverTempBitmap = BitmapFactory.decodeResource(
				context.getResources(), R.drawable.default_book_cover);
		mDefaultCoverBitmap = Bitmap.createScaledBitmap(defaultCoverTempBitmap,
				EBookImageUtil.COVER_WIDTH, EBookImageUtil.COVER_HEIGHT, false);
		mDefaultCover = new FastBitmapDrawable(mDefaultCoverBitmap);
		defaultCoverTempBitmap.recycle();
	}

	/**
	 * Each field is rebuilt only when it is null, so an existing scaled bitmap is reused rather
	 * than decoded again.
	 */
	public FastBitmapDrawable getDefaultCover() {
		if (null == mDefaultCover) {
			if (null == mDefaultCoverBitmap) {
				Bitmap defaultCoverTempBitmap = BitmapFactory.decodeResource(
						mContext.getResources(), R.drawable.default_book_cover);
				mDefaultCoverBitmap = Bitmap.createScaledBitmap(
						defaultCoverTempBitmap, EBookImageUtil.COVER_WIDTH,
						EBookImageUtil.COVER_HEIGHT, false);
				defaultCoverTempBitmap.recycle();
			}

			mDefaultCover = new FastBitmapDrawable(mDefaultCoverBitmap);
		}

		return mDefaultCover;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		// Columns are looked up by name on every bind, so the cursor must expose all of these
		// column names.
		int book_id = cursor.getInt(cursor.getColumnIndex("_id"));
		String book_name = cursor.getString(cursor
				.getColumnIndex("book_name"));
		String book_cover_path = cursor.getString(cursor
				.getColumnIndex("book_cover_path"));
		String book_dir_path = cursor.getString(cursor
				.getColumnIndex("book_dir_path"));
		String book_source = cursor.getString(cursor
				.getColumnIndex("book_source"));
		String book_download_url = cursor.getString(cursor
				.getColumnIndex("book_download_url"));
		String book_author = cursor.getString(cursor
				.getColumnIndex("book_author"));
		// The flag is stored as an integer, and any positive value counts as on the shelf.
		boolean is_book_on_shelf = cursor.getInt(cursor
				.getColumnIndex("is_book_on_shelf")) > 0;
		int book_order = cursor.getInt(cursor
				.getColumnIndex("book_order"));

		ShelfBookViewHolder vHolder = (ShelfBookViewHolder) view.getTag();

		// A fresh BookInfo is built on each bind because recycled cells would otherwise keep the
		// previous row's book.
		vHolder.bookInfo = new BookInfo();
		vHolder.bookInfo.setId(book_id);
		vHolder.bookInfo.setBookCoverPath(book_cover_path);
		vHolder.bookInfo.setBookName(book_name);
		vHolder.bookInfo.setBookDirPath(book_dir_path);
		vHolder.bookInfo.setBookSourceWebsite(book_source);
		vHolder.bookInfo.setBookDownloadURL(book_download_url);
		vHolder.bookInfo.setBookAuthorName(book_author);
		vHolder.bookInfo.setIsBookOnShelf(is_book_on_shelf);
		vHolder.bookInfo.setBookOrder(book_order);

		vHolder.cover.setScaleType(ImageView.ScaleType.FIT_END);

		// Covers are only loaded when not flinging; otherwise mark for a later query
		if (mContext.getScrollState() != OnScrollListener.SCROLL_STATE_FLING
				&& !mContext.isPendingCoversUpdate()) {
			Drawable drawable = EBookImageUtil.getCachedCover(book_cover_path,
					book_dir_path, mDefaultCover, book_source);
			// On a null result the cell keeps whatever drawable it already had.
			if (drawable != null) {
				vHolder.cover.setImageDrawable(drawable);
			}

			// This is an identity comparison: getCachedCover was handed mDefaultCover as its
			// fallback, so a match means no real cover was found. In that case the title is shown,
			// and a real cover hides it.
			if (drawable == mDefaultCover) {
				vHolder.cover.setImageDrawable(EBookImageUtil
						.getCachedDefaultCover(book_dir_path, mDefaultCover));
				vHolder.title.setVisibility(View.VISIBLE);
				vHolder.title.setText(book_name);
			} else {
				vHolder.title.setVisibility(View.GONE);
			}

			// False means the cover is already resolved for this row; true in the other branch
			// means it still needs a query.
			vHolder.queryCover = false;
		} else {
			vHolder.title.setVisibility(View.VISIBLE);
			vHolder.cover.setImageDrawable(mDefaultCover);
			vHolder.title.setText(book_name);
			vHolder.queryCover = true;
		}

	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		final View view = mInflater.inflate(R.layout.shelf_grid_book_item,
				parent, false);

		final ShelfBookViewHolder viewHolder = new ShelfBookViewHolder();
		viewHolder.title = (TextView) view.findViewById(R.id.ItemText);
		viewHolder.cover = (ImageView) view.findViewById(R.id.ItemImage);

		// The cross-fade starts from the shared default bitmap, and setCallback routes its
		// invalidations to this cell's view.
		CrossFadeDrawable d = new CrossFadeDrawable(mDefaultCoverBitmap, null);
		d.setCallback(view);
		d.setCrossFadeEnabled(true);
		viewHolder.transition = d;

		view.setTag(viewHolder);
		return view;
	}

	/**
	 * Call this only when no more binds will happen, because bindView and the rebuild path of
	 * getDefaultCover read mContext.
	 */
	public void destroy() {
		mContext = null;
	}
}
