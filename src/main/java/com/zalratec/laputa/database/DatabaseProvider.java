/*
 * Serves the library's SQLite tables through content URIs whose single path segment names the
 * table. Each call maps the URI to a table with table(), opens the database through the helper
 * (created on first use, which runs onCreate and seeds the system collections) and passes the
 * caller's arguments to SQLite. Only query rewrites anything: two marker sort orders on the books
 * table become an aggregate projection or a GROUP BY.
 */
package com.zalratec.laputa.database;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.zalratec.laputa.model.NativeCategoryInfo;
import com.zalratec.laputa.model.TaskInfo;
import com.zalratec.laputa.model.WebsiteInfo;

/**
 * The library's tables in SQLite: books, collections, catalogue websites and update tasks.
 * Selections, arguments and sort orders go to SQLite as given, except two sort orders on books:
 * "get min book order" answers one row holding MIN(book_order), and
 * "book_name ASC  distinct author" answers one row per author, ordered by the author's first book
 * name.
 */
public class DatabaseProvider extends ContentProvider {

	public static final String AUTHORITY = "com.zalratec.laputa.database";

	/** BookInfo.TABLE_NAME */
	private static final String BOOK_TABLE = "Laputa_Book";

	public static final Uri CONTENT_URI_BOOK = Uri.parse("content://" + AUTHORITY + "/"
			+ BOOK_TABLE);
	public static final Uri CONTENT_URI_CATEGORY = Uri.parse("content://" + AUTHORITY + "/"
			+ NativeCategoryInfo.TABLE_NAME);
	public static final Uri CONTENT_URI_WEBSITE = Uri.parse("content://" + AUTHORITY + "/"
			+ WebsiteInfo.TABLE_NAME);
	public static final Uri CONTENT_URI_UPDATE_TASK = Uri.parse("content://" + AUTHORITY + "/"
			+ TaskInfo.TABLE_NAME);

	/**
	 * These marker strings are compared whole with equals and are never passed to SQLite as sort
	 * orders.
	 */
	private static final String SORT_MIN_BOOK_ORDER = "get min book order";
	private static final String SORT_DISTINCT_AUTHOR = "book_name ASC  distinct author";

	private static final String DATABASE_NAME = "laputa.db";
	/**
	 * SQLiteOpenHelper runs onCreate for a new database file and onUpgrade when this number is
	 * raised, so a schema change needs a new version.
	 */
	private static final int DATABASE_VERSION = 1;

	/**
	 * The order here fixes each table's match code: index 0 is the books table, which BOOK relies
	 * on.
	 */
	private static final String[] TABLES = { BOOK_TABLE, NativeCategoryInfo.TABLE_NAME,
			WebsiteInfo.TABLE_NAME, TaskInfo.TABLE_NAME };
	private static final int BOOK = 0;

	/** The system collections the screens use, each empty from the start. */
	private static final String[] SYSTEM_CATEGORIES = { NativeCategoryInfo.SYS_CATEGORY.ALL,
			NativeCategoryInfo.SYS_CATEGORY.RECENT_READ, NativeCategoryInfo.SYS_CATEGORY.PDF,
			NativeCategoryInfo.SYS_CATEGORY.MY_FAVORITES, NativeCategoryInfo.SYS_CATEGORY.AUTHOR };

	private static final UriMatcher sMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		// Each table name is matched as the whole path, so the path Laputa_Book gives code 0, and
		// a path with an id or any other extra segment matches nothing.
		for (int i = 0; i < TABLES.length; i++) {
			sMatcher.addURI(AUTHORITY, TABLES[i], i);
		}
	}

	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE " + BOOK_TABLE + " ("
					+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, book_name TEXT, "
					+ "book_type INTEGER, book_dir_path TEXT, book_cover_path TEXT, "
					+ "is_book_on_shelf INTEGER, book_order INTEGER, last_read_time TEXT, "
					+ "book_author TEXT, book_source TEXT, book_download_url TEXT, "
					+ "book_cover_download_url TEXT)");
			db.execSQL("CREATE TABLE " + NativeCategoryInfo.TABLE_NAME + " ("
					+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, category_name TEXT, "
					+ "category_summary TEXT, category_book_list TEXT)");
			db.execSQL("CREATE TABLE " + WebsiteInfo.TABLE_NAME + " ("
					+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, website_name TEXT, "
					+ "website_url TEXT, website_summary TEXT, is_user_define INTEGER)");
			// The column right is quoted because RIGHT is an SQL keyword; the column names follow
			// TaskInfo.PROJECTION, laugnage included.
			db.execSQL("CREATE TABLE " + TaskInfo.TABLE_NAME + " ("
					+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, bookId INTEGER, "
					+ "authorName TEXT, authorUrl TEXT, coverUrl TEXT, epubUrl TEXT, "
					+ "issued TEXT, laugnage TEXT, \"right\" TEXT, source TEXT, summary TEXT, "
					+ "title TEXT, updateTime TEXT, retry INTEGER)");
			for (String name : SYSTEM_CATEGORIES) {
				ContentValues values = new ContentValues();
				values.put("category_name", name);
				// Each seed row stores only a name and the list string, so category_summary stays
				// NULL.
				values.put("category_book_list", ",");
				db.insert(NativeCategoryInfo.TABLE_NAME, null, values);
			}
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	private DatabaseHelper mHelper;

	@Override
	public boolean onCreate() {
		// Only builds the helper; the file is opened, and created if needed, on the first query or
		// write.
		mHelper = new DatabaseHelper(getContext());
		return true;
	}

	private static String table(Uri uri) {
		int match = sMatcher.match(uri);
		if (match == UriMatcher.NO_MATCH) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return TABLES[match];
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		String table = table(uri);
		SQLiteDatabase db = mHelper.getReadableDatabase();
		String groupBy = null;
		if (sMatcher.match(uri) == BOOK) {
			// The caller's projection is replaced, so the cursor has one row and one column,
			// MIN(book_order), over the rows the selection keeps; the value is NULL when no row
			// matches.
			if (SORT_MIN_BOOK_ORDER.equals(sortOrder)) {
				projection = new String[] { "MIN(book_order)" };
				sortOrder = null;
			} else if (SORT_DISTINCT_AUTHOR.equals(sortOrder)) {
				// Groups rows per author and orders the groups by each group's smallest book name,
				// so an author with books Zeta and Alpha sorts by Alpha.
				groupBy = "book_author";
				sortOrder = "MIN(book_name) ASC";
			}
		}
		return db.query(table, projection, selection, selectionArgs, groupBy, null, sortOrder);
	}

	@Override
	public String getType(Uri uri) {
		return "vnd.android.cursor.dir/vnd.laputa." + table(uri);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long rowId = mHelper.getWritableDatabase().insert(table(uri), null, values);
		// SQLite returns -1 on a failed insert, which becomes null; otherwise the new row id is
		// appended to the URI.
		return rowId < 0 ? null : ContentUris.withAppendedId(uri, rowId);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// Returns the number of rows removed; a null selection removes every row of the table.
		return mHelper.getWritableDatabase().delete(table(uri), selection, selectionArgs);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return mHelper.getWritableDatabase().update(table(uri), values, selection, selectionArgs);
	}
}
