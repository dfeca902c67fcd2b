/*
 * Lists EditBookInfo rows, each with a title, an author, a cover and an optional check box that
 * mirrors the book's edit mark. The books are kept in two orders: the order the caller passed them
 * in, and a case-insensitive title order. mCurrentShowBooks points at one of the two lists, and
 * sortAlphabetically picks the list, stores the mode through ConfigManager and passes it to the
 * base adapter. Covers are loaded by title from NativeImageLoaderService unless smooth mode is on.
 * The AutoLoadAdapter paging hooks are stubbed, so all rows come from the constructor's list.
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
import com.zalratec.laputa.model.EditBookInfo;

import java.util.ArrayList;
import java.util.List;

public class LibBookEditAdapter extends AutoLoadAdapter<EditBookInfo> {

	private final String TAG = LibBookEditAdapter.class.getSimpleName();

	private final LayoutInflater mInflater;
	private final Drawable mDefaultIcon;
	/**
	 * When false, the check box is hidden in every row.
	 */
	private boolean mIsShowCheckBox = false;

	/**
	 * Aliases mBookSortByTime or mBooksSortByAlphabet, so a remove through it also removes from
	 * that list.
	 */
	private List<EditBookInfo> mCurrentShowBooks = null;
	private ArrayList<EditBookInfo> mBookSortByTime = new ArrayList<EditBookInfo>();
	private List<EditBookInfo> mBooksSortByAlphabet = new ArrayList<EditBookInfo>();

	private boolean smoothMode = false;
	private Context mContext;

	private NativeImageLoaderService mNativeImageLoaderService;

	public LibBookEditAdapter(Context context,
			ArrayList<EditBookInfo> lastRencentlyReadBooks, boolean showCheckBox) {
		super(context, lastRencentlyReadBooks);

		mContext = context;
		mIsShowCheckBox = showCheckBox;
		// Neither the stored sort mode nor refreshAdapterWithNewData is used here, so the
		// title-ordered list chosen by listCopy reaches the base adapter only when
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
	 * No paging: hasMoreData is always false, loadMoreItems returns null and every item counts as
	 * cached.
	 */
	@Override
	public boolean doLoadImageAction(EditBookInfo currentItem) {
		return false;
	}

	@Override
	public boolean hasMoreData(int firstVisibleItem, int visibleItemCount,
			int totalItemCount) {
		return false;
	}

	@Override
	public boolean isItemCached(EditBookInfo item) {
		return true;
	}

	@Override
	public List<EditBookInfo> loadMoreItems(int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		return null;
	}

	/**
	 * A null book is ignored; the base adapter's remove runs first, then both orders drop the
	 * book, and no refresh call follows here.
	 */
	public void removeFromShelf(EditBookInfo book) {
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
	 * Copies references into the title list and makes that list current, so reordering it leaves
	 * the caller's order intact.
	 */
	private void listCopy(List<EditBookInfo> list) {
		for (EditBookInfo b : list) {
			mBooksSortByAlphabet.add(b);
		}
		mCurrentShowBooks = mBooksSortByAlphabet;
	}

	/**
	 * Insertion sort in place by title, ignoring case, where ties keep caller order. Example:
	 * beta, Alpha, alpha becomes Alpha, beta, alpha at i = 1, then alpha moves past beta but stops
	 * at Alpha, which compares equal, giving Alpha, alpha, beta.
	 */
	private void sortBooksAlphabetically() {
		// insertion sort
		List<EditBookInfo> list = mBooksSortByAlphabet;
		int len = list.size();
		for (int i = 1; i < len; i++) {
			EditBookInfo temp = list.get(i);
			int j = i;
			while (j > 0
					&& temp.getBookName().compareToIgnoreCase(
							list.get(j - 1).getBookName()) < 0) {
				EditBookInfo tempinfo = list.get(j - 1);
				list.set(j, tempinfo);
				j--;
			}
			list.set(j, temp);
		}

	}

	/**
	 * Stores the mode so it persists through ConfigManager; mode 2 shows title order, and 1 or any
	 * other value shows caller order.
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
	 * Ignores its argument; setSmoothModeEnable sets the flag that getView reads.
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
		final EditBookInfo currentBookInfo = getItem(position);

		// Inflates only when no recycled view is given; the ViewHolder tag spares later binds the
		// findViewById calls.
		if (convertView == null) {
			convertView = mInflater.inflate(
					R.layout.lib_category_book_edit_list_item, null);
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
		}

		// Set on every bind so that a recycled row follows the current mIsShowCheckBox.
		viewHolder.mOnShelfCheckBox
				.setVisibility(mIsShowCheckBox ? View.VISIBLE : View.GONE);

		if (smoothMode) {
			viewHolder.mIconView.setImageDrawable(mDefaultIcon);
		} else {
			showUnsmoothModeImage(viewHolder.mIconView, currentBookInfo);
		}

		viewHolder.mTitleTextView.setText(currentBookInfo.getBookName());
		// Reflects the book's edit mark and is set each time, so a recycled row drops the previous
		// book's state.
		viewHolder.mOnShelfCheckBox
				.setChecked(currentBookInfo.isEditMarked());
		String authorName = currentBookInfo.getBookAuthorName();
		// Unknown in any case, with surrounding spaces, is replaced by the localized
		// unknown-author text; null or empty names pass through.
		if (!TextUtils.isEmpty(authorName)
				&& authorName.toLowerCase().trim().equals("unknown")) {
			authorName = mContext.getString(R.string.unknown_author);
		}
		viewHolder.mContentTextView.setText(authorName);
		convertView.setTag(viewHolder);
		return convertView;
	}

	/**
	 * Loads the cover by book title and uses the default cover when none comes back; returns false
	 * only for a null view or book.
	 */
	private boolean showUnsmoothModeImage(ImageView holder, EditBookInfo book) {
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
	}

}
