/*
 * Runs keyword searches through the application's database manager and keeps the latest result in
 * one shared instance; callers run doSearchAction first and then read the matches with
 * getSearchResult.
 */
package com.zalratec.laputa.manager;

import android.text.TextUtils;

import com.zalratec.laputa.model.BookInfo;

import java.util.ArrayList;

import org.geometerplus.zlibrary.ui.android.library.ZLAndroidApplication;

/*
 * manage as singleton.
 */
public class BookSearchManager {
	private static BookSearchManager sInstance;
	//used to save the data for search action.
	private ArrayList<BookInfo> mSearchedBookList = null;
	
	private BookSearchManager() {
		
	}
	
	public static BookSearchManager getInstance() {
		if( sInstance == null ) {
			sInstance = new BookSearchManager();
		}
		return sInstance;
	}
	
	public boolean doSearchAction(String keyWord) {
		boolean ret = false;
		
		// A null or empty keyword returns false without a query and leaves any earlier result in
		// place.
		if( TextUtils.isEmpty(keyWord) ) {
			ret = false;
		}
		else {
			mSearchedBookList = ZLAndroidApplication.getDatabaseManager().queryBookByKeyWord(keyWord);
			// Any non-null list counts as success, even an empty one.
			if( mSearchedBookList != null ) {
				ret = true;
			}
			else {
				ret = false;
			}
		}
		
		return ret;
	}
	
	public ArrayList<BookInfo> getSearchResult() {
		return mSearchedBookList;
	}
}
