/*
 * Keeps one process-wide manager that holds a list of BookInfo records. The list is filled from
 * DatabaseManager whenever getAllBooks finds it empty, and later calls hand back that same list
 * object. The application's base context, taken when the manager is built, is what the database
 * manager is obtained with.
 */
package com.zalratec.laputa.manager;

import android.content.Context;

import com.zalratec.laputa.database.DatabaseManager;
import com.zalratec.laputa.model.BookInfo;

import java.util.ArrayList;

import org.geometerplus.zlibrary.ui.android.library.ZLAndroidApplication;

/**
 * 
 * @Description: 管理书籍实例的单例类
 */
public class BookCacheManager {
	static BookCacheManager mInstance;
	Context mContext;
	BooksChangeListener mListener;

	// for initial loading
	ArrayList<BookInfo> myBooks;

	/**
	 * Starts with an empty list so the first getAllBooks call triggers a database load;
	 * ZLAndroidApplication.Instance() must already exist when getInstance first runs.
	 */
	private BookCacheManager() {
		myBooks = new ArrayList<BookInfo>();
		mContext = ZLAndroidApplication.Instance().getBaseContext();
	}

	/**
	 * Returns the instance cached in this class; a new manager is built on the first call.
	 */
	public static BookCacheManager getInstance() {
		if (mInstance == null) {
			mInstance = new BookCacheManager();
		}
		return mInstance;
	}

	public void setOnBooksChangeListener(BooksChangeListener listener) {
		mListener = listener;
	}

	private void loadBooksFromDatabase() {
		myBooks = DatabaseManager.getInstance(mContext).queryAllBooks();
	}

	public ArrayList<BookInfo> getAllBooks() {
		// An empty list counts as not loaded, so with no books stored every call repeats the
		// query; callers get the cached list itself, so changing it changes the cache.
		if (myBooks.size() == 0) {
			loadBooksFromDatabase();
		}
		return myBooks;
	}

	public ArrayList<BookInfo> queryBooksByCategoryName(String categoryName) {
		return myBooks;
	}

	public ArrayList<BookInfo> queryBooksByAuthorName(String authorName) {
		return myBooks;
	}

	public ArrayList<BookInfo> queryBookByRecentRead() {
		return myBooks;
	}

	public void queryBooksOnShelf() {

	}

	public void removeBookFromShelfByBookId(int bookId) {

	}

	public void insertBook() {

	}

	public void insertBooks() {

	}

	public void deleteBook() {

	}

	public void deleteBooks(ArrayList<BookInfo> books) {

	}
}
