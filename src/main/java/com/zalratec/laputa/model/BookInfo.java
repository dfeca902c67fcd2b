/*
 * Models a row of the "Laputa_Book" table, with the column names and projection used to query it
 * and one field for each column. Two books are equal when their names match after trimming and
 * lower-casing. hashCode uses the same normalized name, so hash-based collections agree with
 * equals. parse builds a new on-shelf book from a local file path. It derives the name, author,
 * type and cover path, and gives the book an order one below the current minimum so that
 * DEFAULT_SORT lists it first.
 */
package com.zalratec.laputa.model;

import android.content.Context;
import android.net.Uri;

import com.zalratec.laputa.database.DatabaseManager;
import com.zalratec.laputa.util.StringUtil;
import com.zalratec.laputa.util.ebook.EBookFileUtil;
import com.zalratec.laputa.util.sdcard.SDCardIO;

import java.io.Serializable;

public class BookInfo implements Serializable {
	public static final String TABLE_NAME = "Laputa_Book";
	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_BOOK_NAME = "book_name";
	public static final String COLUMN_BOOK_DIR_PATH = "book_dir_path";
	public static final String COLUMN_BOOK_TYPE = "book_type";
	public static final String COLUMN_BOOK_COVER_PATH = "book_cover_path";
	public static final String COLUMN_IS_BOOK_ON_SHELF = "is_book_on_shelf";
	public static final String COLUMN_BOOK_ORDER = "book_order";
	public static final String COLUMN_BOOK_SOURCE = "book_source";
	public static final String COLUMN_BOOK_AUTHORS = "book_author";
	public static final String COLUMN_BOOK_DOWNLOAD_URL = "book_download_url";
	public static final String COLUMN_BOOK_COVER_DOWNLOAD_URL = "book_cover_download_url";
	public static final String COLUMM_LAST_READ_TIME = "last_read_time";

	/**
	 * Ascending order puts the most negative book_order first. With existing orders 0, -1 and -2,
	 * parse gives a new book -3, and it is listed at the top.
	 */
	public static final String DEFAULT_SORT = COLUMN_BOOK_ORDER + " ASC";

	/**
	 * Lists all twelve column constants above, so a query with it returns every stored field.
	 */
	public static final String[] PROJECTION = new String[] { COLUMN_ID,
			COLUMN_BOOK_NAME, COLUMN_BOOK_TYPE, COLUMN_BOOK_DIR_PATH,
			COLUMN_BOOK_COVER_PATH, COLUMN_IS_BOOK_ON_SHELF, COLUMN_BOOK_ORDER,
			COLUMM_LAST_READ_TIME, COLUMN_BOOK_AUTHORS, COLUMN_BOOK_SOURCE,
			COLUMN_BOOK_DOWNLOAD_URL, COLUMN_BOOK_COVER_DOWNLOAD_URL };

	/**
	 * Integer forms of the on-shelf flag, which this class holds as a boolean.
	 */
	public static int IS_ON_SHELF = 1;
	public static int NOT_ON_SHELF = 0;

	private static final long serialVersionUID = -7319166060839513034L;
	private long id;
	private String bookName;
	private String bookAuthorName;
	private int bookType;
	private String bookDirPath;
	private String bookCoverPath;
	private String bookSourceWebsite;
	private boolean isBookOnShelf;
	private String latestReadTime;
	// 默认情况下，book_order应该是从第0个位置倒序排到负数，比如-1,-2,-3,-4.这个是为了默认情况下把刚刚打开的阅读的书排到靠前的位置
	private int bookOrder;
	private String bookDownloadURL;
	private String bookCoverDownloadURL;

	/**
	 * Type codes. parse picks TYPE_EPUB when the path ends in ".epub" in any letter case, and
	 * TYPE_TXT for any other path.
	 */
	public static class BookType {
		public static final int TYPE_TXT = 0;
		public static final int TYPE_EPUB = 1;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getId() {
		return id;
	}

	public void setBookName(String bookName) {
		this.bookName = bookName;
	}

	public String getBookName() {
		return bookName;
	}

	public void setBookType(int bookType) {
		this.bookType = bookType;
	}

	public int getBookType() {
		return bookType;
	}

	public void setBookDirPath(String bookDirPath) {
		this.bookDirPath = bookDirPath;
	}

	public String getBookDirPath() {
		return bookDirPath;
	}

	public void setBookCoverPath(String bookCoverPath) {
		this.bookCoverPath = bookCoverPath;
	}

	public String getBookCoverPath() {
		return bookCoverPath;
	}

	public void setIsBookOnShelf(boolean isBookOnShelf) {
		this.isBookOnShelf = isBookOnShelf;
	}

	public boolean getIsBookOnShelf() {
		return isBookOnShelf;
	}

	public void setBookOrder(int bookOrder) {
		this.bookOrder = bookOrder;
	}

	public int getBookOrder() {
		return bookOrder;
	}

	public void setLatestReadTime(String latestReadTime) {
		this.latestReadTime = latestReadTime;
	}

	public String getLatestReadTime() {
		return latestReadTime;
	}

	public void setBookDownloadURL(String bookDownloadURL) {
		this.bookDownloadURL = bookDownloadURL;
	}

	public String getBookDownloadURL() {
		return bookDownloadURL;
	}

	public void setBookCoverDownloadURL(String bookCoverDownloadURL) {
		this.bookCoverDownloadURL = bookCoverDownloadURL;
	}

	public String getBookCoverDownloadURL() {
		return bookCoverDownloadURL;
	}

	/**
	 * Case-insensitive match on the trimmed name only: " Dune " equals "dune" even if the paths
	 * differ. Both book names must be non-null.
	 */
	public boolean equals(Object book) {
		if (book instanceof BookInfo) {
			BookInfo b = (BookInfo) book;
			if (b.getBookName().trim().toLowerCase()
					.equals(this.bookName.trim().toLowerCase())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Uses the same trim and lower-case as equals, so equal books always share a hash code.
	 */
	public int hashCode() {
		return bookName.trim().toLowerCase().hashCode();
	}

	public String toString() {
		return bookName;
	}

	public void setBookSourceWebsite(String bookSourceWebsite) {
		this.bookSourceWebsite = bookSourceWebsite;
	}

	public String getBookSourceWebsite() {
		return bookSourceWebsite;
	}

	public void setBookAuthorName(String author) {
		this.bookAuthorName = author;
	}

	public String getBookAuthorName() {
		return this.bookAuthorName;
	}

	/**
	 * Delegates to parse(String, Context) with the URI's path, and returns null in the same cases.
	 */
	public static BookInfo parse(Uri uri, Context context) {
		// The decoded path has percent escapes resolved, so it names the file on disk.
		String path = uri.getPath();
		return parse(path, context);
	}

	public static BookInfo parse(String path, Context context) {

		BookInfo book;

		// Returns null when StringUtil reports illegal characters in the path, and callers must
		// handle that null.
		if (!StringUtil.isContainIllegalChars(path)) {

			book = new BookInfo();

			String fileName = StringUtil.getFileName(path);
			book.setBookName(fileName);
			// The author is read through EBookFileUtil from the file at path, whatever the file
			// type turns out to be.
			String author = EBookFileUtil.parseEpubAthorFromEpubFile(path,
					context);
			book.setBookAuthorName(author);
			book.setBookType(path.toLowerCase().endsWith(".epub") ? BookType.TYPE_EPUB : BookType.TYPE_TXT);
			book.setBookDirPath(path);
			// The source and download URL get the literal text "null", not a Java null, so these
			// fields always hold a string.
			book.setBookSourceWebsite("null");
			book.setBookDownloadURL("null");
			// Uses the same SDCardIO method as NativeImageLoaderService.loadImage, so loading by
			// this book's name finds this cover path.
			book.setBookCoverPath(SDCardIO.getNativeBookCoverImagePath(fileName));
			book.setIsBookOnShelf(true);
			// One below the smallest order in the database. A minimum of -4 gives -5, which places
			// this book ahead of all others under DEFAULT_SORT.
			book.setBookOrder(DatabaseManager.getInstance(context)
					.getMinBookOrder() - 1);

		} else {
			book = null;
		}
		return book;
	}

}
