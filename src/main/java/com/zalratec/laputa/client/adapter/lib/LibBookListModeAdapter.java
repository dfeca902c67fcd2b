/*
 * A list-mode shelf adapter where each row shows a cover, a title and an author, shown in one of
 * two orders. The first order keeps the books as received, in mBookSortByTime. The second is a
 * separate list of the same book references that the constructor sorts by name, ignoring case.
 * sortAlphabetically saves the chosen mode through ConfigManager and hands the matching list to
 * the AutoLoadAdapter base via refreshAdapterWithNewData. Covers are loaded by book name through
 * NativeImageLoaderService unless smooth mode is on. removeFromShelf drops a book from the base
 * data and from the local lists.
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
import android.widget.ImageView;
import android.widget.TextView;

import com.zalratec.areader.R;
import com.zalratec.laputa.client.adapter.AutoLoadAdapter;
import com.zalratec.laputa.manager.ConfigManager;
import com.zalratec.laputa.manager.image.NativeImageLoaderService;
import com.zalratec.laputa.model.BookInfo;

import java.util.ArrayList;
import java.util.List;

public class LibBookListModeAdapter extends AutoLoadAdapter<BookInfo> {

    private final String TAG = LibBookListModeAdapter.class.getSimpleName();
	
	private Context mContext;

    private final LayoutInflater mInflater;

    private final Drawable mDefaultIcon; 

    /**
     * This is the same object as one of the two ordered lists, never a separate copy.
     */
    private List<BookInfo> mCurrentShowBooks = null;
    
    private ArrayList<BookInfo> mBookSortByTime = new ArrayList<BookInfo>();

    private List<BookInfo> mBooksSortByAlphabet = new ArrayList<BookInfo>();

    private boolean smoothMode = false;

    private NativeImageLoaderService mNativeImageLoaderService;

    public LibBookListModeAdapter(Context context, ArrayList<BookInfo> bookList, boolean isDeleteMode) {
        super(context, bookList);
        mContext = context;
        // listCopy must run before sortBooksAlphabetically, because the sort works on the list
        // that listCopy fills.
        mBookSortByTime.addAll(bookList);
        listCopy(bookList);
        sortBooksAlphabetically();
        mNativeImageLoaderService = new NativeImageLoaderService();
        mInflater = LayoutInflater.from(context);
        mDefaultIcon = context.getResources().getDrawable(R.drawable.default_book_cover);
    }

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
     * Only the references are copied into the alphabetical list, so sorting it leaves
     * mBookSortByTime in its received order.
     */
    private void listCopy(List<BookInfo> books) {
        
        for (BookInfo book : books) {
            mBooksSortByAlphabet.add(book);
        }

        mCurrentShowBooks = mBooksSortByAlphabet;
    }

    /**
     * An insertion sort by book name, ignoring case, that keeps equal names in their received
     * order; for example, "b","A","c" becomes "A","b","c" after "A" shifts "b" one place right at
     * i=1.
     */
    private void sortBooksAlphabetically() {
        List<BookInfo> books = mBooksSortByAlphabet;
        BookInfo tempinfo;
        BookInfo temp;
        int size = books.size();
        for (int i = 1; i < size; i++) {
            int j = i;
            temp = books.get(i);
            while (j > 0 && temp.getBookName().compareToIgnoreCase(books.get(j - 1).getBookName()) < 0) {
                tempinfo = books.get(j - 1);
                books.set(j, tempinfo);
                j--;
            }
            books.set(j, temp);
        }
    }
    
    public void sortAlphabetically(int sortBookMode) {
    	ConfigManager.getInstance().commitLastSortBookMode(sortBookMode);
        // mode 2 shows the alphabetical order, any other mode the time order
        if (sortBookMode == 2) {
            mCurrentShowBooks = mBooksSortByAlphabet;
        } else {
            mCurrentShowBooks = mBookSortByTime;
        }
        // The base adapter takes the chosen list as its data, so getItem follows the new order.
        refreshAdapterWithNewData(mCurrentShowBooks);
    }

    /**
     * set smooth mode; covers are then not loaded and the default icon is shown.
     * @param smooth if true,then the mode is smooth.
     */
    public void setSmoothModeEnable(boolean smooth){
        smoothMode = smooth;
    }
    
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final BookInfo book = getItem(position);
        ViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.collection_book_list_mode_list_item, null);
        }
        // A holder built on this call is attached to the view only at the end, by setTag.
        holder = (ViewHolder) convertView.getTag();
        if (holder == null) {
            holder = new ViewHolder();
            holder.mIconView = (ImageView) convertView.findViewById(R.id.CoverImageView);
            holder.mTitleTextView = (TextView) convertView.findViewById(R.id.TitleTextView);
            holder.mContentTextView = (TextView) convertView.findViewById(R.id.ContentTextView);
        }
        
        if(smoothMode){
            holder.mIconView.setImageDrawable(mDefaultIcon);
        }else{
            showUnsmoothModeImage(holder.mIconView, book);
        }
        
        holder.mTitleTextView.setText(book.getBookName());
        String authorName = book.getBookAuthorName();
        // An author that reads "unknown" after lower-casing and trimming, such as " Unknown ", is
        // replaced by the localized string, while an empty or null author is passed through as it
        // is.
        if(!TextUtils.isEmpty(authorName) && authorName.toLowerCase().trim().equals("unknown")){
        	authorName = mContext.getString(R.string.unknown_author);
        }
        holder.mContentTextView.setText(authorName);
        convertView.setTag(holder);
        return convertView;
	}
    
	@Override
	public boolean doLoadImageAction(BookInfo currentItem) {
		return false;
	}

	/**
	 * Smooth mode is switched through setSmoothModeEnable instead; this hook does nothing.
	 */
	@Override
	public void enableSmoothMode(boolean enable) {
	}
	
	/**
	 * The method returns false only for a null view or book, and getView ignores the result.
	 * Because isItemCached here always returns true, the loader is always tried, and the default
	 * icon is used when it yields no bitmap.
	 */
	private boolean showUnsmoothModeImage(ImageView imageView,BookInfo book){
        if (imageView == null || book == null) {
            return false;
        }

        boolean shouldLoadImage = isItemCached(book);

        if (shouldLoadImage) {
            Bitmap bitmap = mNativeImageLoaderService.loadImage(book.getBookName());
            
            if(bitmap!=null){
            	Drawable drawable = new BitmapDrawable(bitmap);
            	imageView.setImageDrawable(drawable);
            }else{
            	imageView.setImageDrawable(mDefaultIcon);
            }
        }else{
            imageView.setImageDrawable(mDefaultIcon);
        }

        return true;
    }
    
	/**
	 * Every book counts as cached, so showUnsmoothModeImage always attempts a load.
	 */
	@Override
	public boolean isItemCached(BookInfo item) {
        return true;
	}

	/**
	 * Paging is disabled: there is never more data, and loadMoreItems returns null.
	 */
	@Override
	public boolean hasMoreData(int firstVisibleItem, int visibleItemCount,
			int totalItemCount) {
        return false;
	}

	@Override
	public List<BookInfo> loadMoreItems(int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		return null;
	}
	
	private class ViewHolder {
		public ImageView mIconView;
		
		public TextView mTitleTextView;
		
		public TextView mContentTextView;
	}


}
