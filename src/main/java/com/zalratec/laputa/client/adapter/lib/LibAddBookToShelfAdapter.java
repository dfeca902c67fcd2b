/*
 * Lists books with an optional on-shelf check box and divider per row, showing each book's title,
 * author and cover. The books are kept in two orders: the order the caller passed them in, and a
 * case-insensitive title order. mCurrentShowBooks points at one of these lists, and
 * sortAlphabetically picks the list, stores the mode through ConfigManager and passes it to the
 * base adapter. Each check box shows the book's own on-shelf flag, and no database is queried. The
 * AutoLoadAdapter paging hooks are stubbed, so no further items are loaded.
 */
package com.zalratec.laputa.client.adapter.lib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalratec.areader.R;
import com.zalratec.laputa.client.adapter.AutoLoadAdapter;
import com.zalratec.laputa.manager.ConfigManager;
import com.zalratec.laputa.manager.image.NativeImageLoaderService;
import com.zalratec.laputa.model.BookInfo;

import java.util.ArrayList;
import java.util.List;

public class LibAddBookToShelfAdapter extends AutoLoadAdapter<BookInfo> {

	private final String TAG = LibAddBookToShelfAdapter.class.getSimpleName();

	private final LayoutInflater mInflater;
	private final Drawable mDefaultIcon;
	/**
	 * When false, every row hides both its check box and its divider.
	 */
	private boolean mIsShowCheckBox = false;

	private List<BookInfo> mCurrentShowBooks = null;
	private ArrayList<BookInfo> mBookSortByTime = new ArrayList<BookInfo>();
	private List<BookInfo> mBooksSortByAlphabet = new ArrayList<BookInfo>();

	private boolean smoothMode = false;
	private Context mContext;

	private NativeImageLoaderService mNativeImageLoaderService;

	public LibAddBookToShelfAdapter(Context context,
			ArrayList<BookInfo> lastRencentlyReadBooks, boolean showCheckBox) {
		super(context, lastRencentlyReadBooks);

		mContext = context;
		mIsShowCheckBox = showCheckBox;
		// Nothing here calls refreshAdapterWithNewData or reads the stored sort mode, so the
		// title-ordered list chosen by listCopy reaches the base adapter only once
		// sortAlphabetically runs.
		mBookSortByTime.addAll(lastRencentlyReadBooks);
		listCopy(lastRencentlyReadBooks);
		sortBooksAlphabetically();

		mNativeImageLoaderService = new NativeImageLoaderService();

		mInflater = LayoutInflater.from(context);
		mDefaultIcon = context.getResources().getDrawable(
				R.drawable.default_book_cover);
		mIsShowCheckBox = showCheckBox;
	}

	/**
	 * All items are supplied at construction: hasMoreData is always false, loadMoreItems returns
	 * null and every item counts as cached.
	 */
	@Override
	public boolean doLoadImageAction(BookInfo currentItem) {
		return false;
	}

	@Override
	public boolean hasMoreData(int firstVisibleItem, int visibleItemCount,
			int totalItemCount) {
		return false;
	}

	@Override
	public boolean isItemCached(BookInfo item) {
		return true;
	}

	@Override
	public List<BookInfo> loadMoreItems(int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		return null;
	}

	/**
	 * A null book is ignored. The base adapter's remove runs first, then the book is dropped from
	 * both orders; no refresh follows here, so the shortened current list is pushed again only by
	 * the next sortAlphabetically.
	 */
	public void removeFromShelf(BookInfo book) {
		if (book != null) {
			remove(book);
			if (mCurrentShowBooks != null) {
				mCurrentShowBooks.remove(book);
			}
			if (mBookSortByTime != null) {
				mBookSortByTime.remove(book);
			}
			if (mBooksSortByAlphabet != null) {
				mBooksSortByAlphabet.remove(book);
			}
		}

	}

	/**
	 * Copies references into the title list and makes it current, so sorting it leaves the
	 * caller's list and mBookSortByTime in their order.
	 */
	private void listCopy(List<BookInfo> list) {
		for (BookInfo b : list) {
			mBooksSortByAlphabet.add(b);
		}
		mCurrentShowBooks = mBooksSortByAlphabet;
	}

	/**
	 * Insertion sort in place by title, ignoring case; equal titles keep their caller order.
	 * Example: Charlie, alpha, Bravo becomes alpha, Charlie, Bravo at i = 1, then Bravo moves past
	 * Charlie and stops after alpha, giving alpha, Bravo, Charlie. A null title throws
	 * NullPointerException.
	 */
	private void sortBooksAlphabetically() {
		// insertion sort
		List<BookInfo> list = mBooksSortByAlphabet;
		int len = list.size();
		for (int i = 1; i < len; i++) {
			BookInfo temp = list.get(i);
			int j = i;
			while (j > 0
					&& temp.getBookName().compareToIgnoreCase(
							list.get(j - 1).getBookName()) < 0) {
				BookInfo tempinfo = list.get(j - 1);
				list.set(j, tempinfo);
				j--;
			}
			list.set(j, temp);
		}

	}

	/**
	 * Stores the mode first so it persists through ConfigManager; mode 2 shows title order, and 1
	 * or any other value shows caller order.
	 */
	public void sortAlphabetically(int sortBookMode) {
		ConfigManager.getInstance().commitLastSortBookMode(sortBookMode);
		// mode 2: sort by alphabet
		if (sortBookMode == 2) {
			mCurrentShowBooks = mBooksSortByAlphabet;
		} else {
			mCurrentShowBooks = mBookSortByTime;
		}
		refreshAdapterWithNewData(mCurrentShowBooks);
	}

	/**
	 * Ignores its argument; covers are controlled through setSmoothModeEnable.
	 */
	@Override
	public void enableSmoothMode(boolean smoothMode) {
		// do nothing
	}

	public void setSmoothModeEnable(boolean enable) {
		smoothMode = enable;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final BookInfo currentBookInfo = getItem(position);

		// Inflates only when no recycled view is given, and looks up child views only when the
		// view carries no ViewHolder tag yet.
		if (convertView == null) {
			convertView = mInflater.inflate(
					R.layout.lib_add_category_book_to_shelf_list_item, null);
		}

		ViewHolder viewHolder = (ViewHolder) convertView.getTag();
		if (viewHolder == null) {
			viewHolder = new ViewHolder();
			viewHolder.mIconView = (ImageView) convertView
					.findViewById(R.id.CoverImageView);
			viewHolder.mTitleTextView = (TextView) convertView
					.findViewById(R.id.TitleTextView);
			viewHolder.mContentTextView = (TextView) convertView
					.findViewById(R.id.ContentTextView);
			viewHolder.mOnShelfCheckBox = (CheckBox) convertView
					.findViewById(R.id.OnShelfCheckBox);
			viewHolder.mDividerImageView = convertView
					.findViewById(R.id.ViewDivider);
		}

		// Visibility is set on every bind so that a recycled row follows the current
		// mIsShowCheckBox; the divider is shown and hidden together with the check box.
		viewHolder.mOnShelfCheckBox.setVisibility(mIsShowCheckBox ? View.VISIBLE
				: View.GONE);
		viewHolder.mDividerImageView.setVisibility(mIsShowCheckBox ? View.VISIBLE
				: View.GONE);

		if (smoothMode) {
			viewHolder.mIconView.setImageDrawable(mDefaultIcon);
		} else {
			showUnsmoothModeImage(viewHolder.mIconView, currentBookInfo);
		}

		viewHolder.mTitleTextView.setText(currentBookInfo.getBookName());
		// Set from the book's on-shelf flag on each bind, replacing the state a recycled row kept.
		viewHolder.mOnShelfCheckBox.setChecked(currentBookInfo
				.getIsBookOnShelf());
		// Unknown in any case, with surrounding spaces, is replaced by the localized
		// unknown-author text; null or empty names pass through.
		String authorName = currentBookInfo.getBookAuthorName();
		if (!TextUtils.isEmpty(authorName)
				&& authorName.toLowerCase().trim().equals("unknown")) {
			authorName = mContext.getString(R.string.unknown_author);
		}
		viewHolder.mContentTextView.setText(authorName);
		convertView.setTag(viewHolder);
		return convertView;
	}

	/**
	 * Loads the cover by book title, using the default cover when no bitmap is returned; returns
	 * false only for a null view or book, and the caller ignores the result.
	 */
	private boolean showUnsmoothModeImage(ImageView holder, BookInfo book) {
		boolean success = true;
		if (holder == null || book == null) {
			success = false;
		} else {
			if (isItemCached(book)) {
				Bitmap bitmap = mNativeImageLoaderService.loadImage(book
						.getBookName());
				if (bitmap != null) {
					holder.setImageDrawable(new BitmapDrawable(bitmap));
				} else {
					holder.setImageDrawable(mDefaultIcon);
				}
			} else {
				holder.setImageDrawable(mDefaultIcon);
			}
		}
		return success;
	}

	private class ViewHolder {
		public ImageView mIconView;
		public TextView mTitleTextView;
		public TextView mContentTextView;
		public CheckBox mOnShelfCheckBox;
		public View mDividerImageView;
	}

}
