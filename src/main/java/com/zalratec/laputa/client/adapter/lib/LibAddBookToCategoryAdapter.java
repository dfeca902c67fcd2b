/*
 * Lists books for adding them to a category, and ticks each row's check box when DatabaseManager
 * reports that the book belongs to the category key in mIDListString. The same books are kept in
 * two orders: the order the caller passed them in, and a case-insensitive title order.
 * mCurrentShowBooks points at one of these lists, and refreshAdapterWithNewData hands it to the
 * base adapter. The constructor and sortAlphabetically choose the order from a sort mode that
 * ConfigManager stores. Covers are loaded by title from NativeImageLoaderService unless smooth
 * mode is on, and the AutoLoadAdapter paging hooks are stubbed so nothing more is ever loaded.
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
import com.zalratec.laputa.database.DatabaseManager;
import com.zalratec.laputa.manager.ConfigManager;
import com.zalratec.laputa.manager.image.NativeImageLoaderService;
import com.zalratec.laputa.model.BookInfo;

import java.util.ArrayList;
import java.util.List;

public class LibAddBookToCategoryAdapter extends AutoLoadAdapter<BookInfo> {

	private final LayoutInflater mInflater;
	private final Drawable mDefaultIcon;

	/**
	 * Points at either mBookSortByTime or mBooksSortByAlphabet rather than holding its own list,
	 * so a change made through it also changes the list it aliases.
	 */
	private List<BookInfo> mCurrentShowBooks = null;
	/**
	 * Holds the books in the order the caller passed them in; this list is shown for sort mode 1.
	 */
	private ArrayList<BookInfo> mBookSortByTime = new ArrayList<BookInfo>();
	private List<BookInfo> mBooksSortByAlphabet = new ArrayList<BookInfo>();

	private Context mContext;

	private DatabaseManager mDatabaseManager;

	/**
	 * Category key passed to isBookBelongToCategory for every row; set by the constructor and
	 * replaced by refreshData.
	 */
	private String mIDListString;
	/**
	 * When true, getView shows the default cover instead of loading one; only setSmoothModeEnable
	 * changes it.
	 */
	private boolean smoothMode = false;

	private NativeImageLoaderService mNativeImageLoaderService;

	private int currentSortBookMode;

	public LibAddBookToCategoryAdapter(Context context,
			ArrayList<BookInfo> list, boolean showCheckBox,
			String selectCategoryName) {
		super(context, list);
		if (mDatabaseManager == null) {
			mDatabaseManager = DatabaseManager.getInstance(context);
		}

		this.mIDListString = selectCategoryName;
		this.mContext = context;
		mInflater = LayoutInflater.from(context);
		mDefaultIcon = context.getResources().getDrawable(
				R.drawable.default_book_cover);

		mNativeImageLoaderService = new NativeImageLoaderService();

		// Both lists hold the same BookInfo references and only the second is reordered; listCopy
		// leaves it as the current list, so title order is the default.
		mBookSortByTime.addAll(list);
		listCopy(list);
		sortBooksAlphabetically();
		// A stored mode of 1 selects caller order; any other value, such as 2 or 0, keeps the
		// title-ordered list that listCopy chose.
		currentSortBookMode = ConfigManager.getInstance().getLastSortBookMode();
		// mode 1: sort by time
		if (1 == currentSortBookMode) {
			mCurrentShowBooks = mBookSortByTime;
		}
		refreshAdapterWithNewData(mCurrentShowBooks);
	}

	/**
	 * The whole list is given up front, so hasMoreData is always false, loadMoreItems returns null
	 * and every item counts as cached.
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
	 * Removes the first element equal to bookInfo from both orders, then pushes the current list
	 * again; because mCurrentShowBooks aliases one of them, one of the later removes finds
	 * nothing.
	 */
	public void removeFromShelf(BookInfo bookInfo) {
		mCurrentShowBooks.remove(bookInfo);
		mBooksSortByAlphabet.remove(bookInfo);
		mBookSortByTime.remove(bookInfo);
		refreshAdapterWithNewData(mCurrentShowBooks);
	}

	/**
	 * Only the category key changes; notifyDataSetChanged makes getView ask the database again, so
	 * the check boxes follow the new category while the book order stays the same.
	 */
	public void refreshData(String idListString) {
		this.mIDListString = idListString;
		notifyDataSetChanged();
	}

	/**
	 * The mode is stored before switching, so the next adapter reads it in its constructor; mode 2
	 * shows title order, and 1 or any other value shows caller order.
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
	 * Ignores its argument; smooth mode is set through setSmoothModeEnable.
	 */
	@Override
	public void enableSmoothMode(boolean smoothMode) {
		// do nothing
	}

	public void setSmoothModeEnable(boolean enable) {
		smoothMode = enable;
	}

	/**
	 * Copies references, not books, so the title list can be reordered without changing the
	 * caller's list.
	 */
	private void listCopy(List<BookInfo> booklist) {
		for (BookInfo b : booklist) {
			mBooksSortByAlphabet.add(b);
		}
		mCurrentShowBooks = mBooksSortByAlphabet;
	}

	/**
	 * Insertion sort in place by title, ignoring case; the strict < 0 test stops at equal titles,
	 * so ties keep caller order. Example: b, A, a becomes A, b, a at i = 1, then a moves past b
	 * but stops at A, giving A, a, b. A null title throws NullPointerException.
	 */
	private void sortBooksAlphabetically() {
		// insertion sort
		List<BookInfo> booklist = mBooksSortByAlphabet;
		int len = booklist.size();
		for (int i = 1; i < len; i++) {
			BookInfo tempBookInfo = booklist.get(i);
			int j = i;
			while (j > 0
					&& tempBookInfo.getBookName().compareToIgnoreCase(
							booklist.get(j - 1).getBookName()) < 0) {
				BookInfo tempinfo = booklist.get(j - 1);
				booklist.set(j, tempinfo);
				j--;
			}
			booklist.set(j, tempBookInfo);
		}

	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		final BookInfo currentBookInfo = getItem(position);

		// A view is inflated only when none is passed in, and its child views are looked up only
		// when it has no ViewHolder tag yet.
		if (convertView == null) {
			convertView = mInflater.inflate(
					R.layout.lib_add_book_to_category_list_item, null);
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
			viewHolder.mAddToCategoryCheckBox = (CheckBox) convertView
					.findViewById(R.id.AddToCategoryCheckBox);
		}

		// Both branches set the state because a recycled row still holds the check of the book it
		// showed before; each bind costs one database query.
		if (mDatabaseManager.isBookBelongToCategory(mIDListString,
				currentBookInfo.getId())) {
			viewHolder.mAddToCategoryCheckBox.setChecked(true);
		} else {
			viewHolder.mAddToCategoryCheckBox.setChecked(false);
		}

		if (smoothMode) {
			viewHolder.mIconView.setImageDrawable(mDefaultIcon);
		} else {
			showUnsmoothModeImage(viewHolder.mIconView, currentBookInfo);
		}

		viewHolder.mTitleTextView.setText(currentBookInfo.getBookName());
		String authorName = currentBookInfo.getBookAuthorName();
		// Unknown in any case, with surrounding spaces, such as " Unknown ", becomes the localized
		// unknown-author text; null or empty names are passed through unchanged.
		if (!TextUtils.isEmpty(authorName)
				&& authorName.toLowerCase().trim().equals("unknown")) {
			authorName = mContext.getString(R.string.unknown_author);
		}
		viewHolder.mContentTextView.setText(authorName);

		// Storing the holder lets the next reuse of this view skip the findViewById calls.
		convertView.setTag(viewHolder);

		return convertView;
	}

	/**
	 * Looks up the cover by book title and falls back to the default cover when no bitmap comes
	 * back; isItemCached always returns true here, so the outer else is not reached. Returns false
	 * only for a null view or book, and getView ignores the result.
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
		public CheckBox mAddToCategoryCheckBox;
	}

}
