/*
 * Keeps books and bookmarks in two SQLite tables created by the constructor, which also makes the
 * new object the shared instance that Instance returns. Book rows are read and written through
 * loadBook and saveBook. Bookmark rows are read by loadAllBookmarks, which joins in the book
 * title, and written by insertBookmark, which both saveBookmark and importBookMarks use. Export
 * lists every book that has bookmarks, matches bookmarks to it by book id and writes one JSON
 * array; import matches each exported book to a local row through findBook and inserts its
 * bookmarks as new rows. Dates are stored as millisecond counts, and a null date is kept as SQL
 * NULL or as an absent JSON key.
 */
package org.geometerplus.fbreader.library;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalratec.laputa.model.exportbookmark.ExportBookMarkInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import org.geometerplus.zlibrary.core.filesystem.ZLFile;
import org.geometerplus.zlibrary.ui.android.library.ZLAndroidApplication;

/**
 * The books opened in the reader and their bookmarks, in an SQLite database. Bookmarks can be
 * written to a .lbm file (JSON with the keys of ExportBookMarkInfo) and read back from one; a book
 * there is known by its file's name and size.
 */
public final class BooksDatabase {
	private static BooksDatabase ourInstance;

	/** The database opened last; the application's "books.db" when none was opened. */
	public static synchronized BooksDatabase Instance() {
		// The constructor stores itself in ourInstance, so the new object need not be assigned
		// here; while no application instance exists the result stays null.
		if (ourInstance == null && ZLAndroidApplication.Instance() != null) {
			new BooksDatabase(ZLAndroidApplication.Instance(), "books.db");
		}
		return ourInstance;
	}

	private final SQLiteDatabase myDatabase;

	public BooksDatabase(Context context, String name) {
		myDatabase = context.openOrCreateDatabase(name, Context.MODE_PRIVATE, null);
		// IF NOT EXISTS leaves existing tables untouched, so a column added to these statements
		// never reaches a database that was created earlier.
		myDatabase.execSQL("CREATE TABLE IF NOT EXISTS Books(book_id INTEGER PRIMARY KEY, file_name TEXT UNIQUE NOT NULL, title TEXT, encoding TEXT)");
		myDatabase.execSQL("CREATE TABLE IF NOT EXISTS Bookmarks(bookmark_id INTEGER PRIMARY KEY, book_id INTEGER NOT NULL, "
			+ "bookmark_text TEXT, creation_time INTEGER NOT NULL, modification_time INTEGER, access_time INTEGER, "
			+ "access_counter INTEGER NOT NULL, model_id TEXT, paragraph INTEGER NOT NULL, word INTEGER NOT NULL, "
			+ "char INTEGER NOT NULL, has_note INTEGER NOT NULL, note TEXT, end_paragraph INTEGER NOT NULL, "
			+ "end_word INTEGER NOT NULL, end_char INTEGER NOT NULL)");
		ourInstance = this;
	}

	// ---------- books ----------

	private Book loadBook(String where, String arg) {
		// Only arg is bound; where is pasted into the SQL, so callers pass a fixed condition with
		// one placeholder. Only the first matching row is read, and because file_name is UNIQUE a
		// path matches at most one row.
		final Cursor cursor = myDatabase.rawQuery("SELECT book_id, file_name, title, encoding FROM Books WHERE " + where, new String[] { arg });
		try {
			if (!cursor.moveToNext()) {
				// No matching row gives null rather than an empty Book.
				return null;
			}
			final Book book = new Book(ZLFile.createFileByPath(cursor.getString(1)));
			book.setId(cursor.getLong(0));
			book.setTitle(cursor.getString(2));
			book.setEncoding(cursor.getString(3));
			return book;
		} finally {
			cursor.close();
		}
	}

	Book loadBook(long bookId) {
		return loadBook("book_id = ?", String.valueOf(bookId));
	}

	Book loadBookByFile(String path) {
		return loadBook("file_name = ?", path);
	}

	/** Stores the book's record and returns its id. */
	long saveBook(Book book) {
		final ContentValues values = new ContentValues();
		values.put("file_name", book.File.getPath());
		values.put("title", book.getTitle());
		values.put("encoding", book.getEncoding());
		// An id of -1 marks a book that has no row yet. SQLiteDatabase.insert returns the new row
		// id, or -1 when the insert fails, and the book's own id is not changed here.
		if (book.getId() == -1) {
			return myDatabase.insert("Books", null, values);
		}
		// If no row has this id, update writes nothing and the same id is still returned.
		myDatabase.update("Books", values, "book_id = ?", new String[] { String.valueOf(book.getId()) });
		return book.getId();
	}

	// ---------- bookmarks ----------

	private static Date date(Cursor cursor, int column) {
		// A NULL column gives null; any other value is read as milliseconds since the epoch.
		return cursor.isNull(column) ? null : new Date(cursor.getLong(column));
	}

	List<Bookmark> loadAllBookmarks() {
		final ArrayList<Bookmark> list = new ArrayList<Bookmark>();
		// The LEFT JOIN keeps bookmarks whose book row is missing, and their title column is then
		// null. The column order must match the order of the Bookmark constructor's arguments
		// below.
		final Cursor cursor = myDatabase.rawQuery(
			"SELECT Bookmarks.bookmark_id, Bookmarks.book_id, Books.title, Bookmarks.bookmark_text, "
			+ "Bookmarks.creation_time, Bookmarks.modification_time, Bookmarks.access_time, Bookmarks.access_counter, "
			+ "Bookmarks.model_id, Bookmarks.paragraph, Bookmarks.word, Bookmarks.char, Bookmarks.has_note, "
			+ "Bookmarks.note, Bookmarks.end_paragraph, Bookmarks.end_word, Bookmarks.end_char "
			+ "FROM Bookmarks LEFT JOIN Books ON Books.book_id = Bookmarks.book_id", null);
		try {
			while (cursor.moveToNext()) {
				// has_note is stored as 0 or 1 and read back with any nonzero value meaning true.
				list.add(new Bookmark(cursor.getLong(0), cursor.getLong(1), cursor.getString(2), cursor.getString(3),
					date(cursor, 4), date(cursor, 5), date(cursor, 6), cursor.getInt(7), cursor.getString(8),
					cursor.getInt(9), cursor.getInt(10), cursor.getInt(11), cursor.getInt(12) != 0,
					cursor.getString(13), cursor.getInt(14), cursor.getInt(15), cursor.getInt(16)));
			}
		} finally {
			cursor.close();
		}
		return list;
	}

	private static void put(ContentValues values, String key, Date date) {
		// This mirrors date(): a null date is written as SQL NULL.
		if (date == null) {
			values.putNull(key);
		} else {
			values.put(key, date.getTime());
		}
	}

	private long insertBookmark(long bookId, String text, Date creation, Date modification, Date access,
			int accessCount, String modelId, int paragraph, int word, int charIndex, boolean hasNote, String note,
			int endParagraph, int endWord, int endChar, long id) {
		final ContentValues values = new ContentValues();
		values.put("book_id", bookId);
		values.put("bookmark_text", text);
		// creation_time is NOT NULL, so a null creation date makes the row fail; importBookMarks
		// substitutes the current time for that reason.
		put(values, "creation_time", creation);
		put(values, "modification_time", modification);
		put(values, "access_time", access);
		values.put("access_counter", accessCount);
		values.put("model_id", modelId);
		values.put("paragraph", paragraph);
		values.put("word", word);
		values.put("char", charIndex);
		values.put("has_note", hasNote ? 1 : 0);
		values.put("note", note);
		values.put("end_paragraph", endParagraph);
		values.put("end_word", endWord);
		values.put("end_char", endChar);
		// An id of -1 inserts a new row and returns the id it gets; any other id rewrites that row
		// in place and returns the same id.
		if (id == -1) {
			return myDatabase.insert("Bookmarks", null, values);
		}
		myDatabase.update("Bookmarks", values, "bookmark_id = ?", new String[] { String.valueOf(id) });
		return id;
	}

	/** Inserts a new bookmark or updates the one with its id; returns the id. */
	long saveBookmark(Bookmark b) {
		return insertBookmark(b.getBookId(), b.getText(), b.getTime(Bookmark.CREATION),
			b.getTime(Bookmark.MODIFICATION), b.getTime(Bookmark.ACCESS), b.getAccessCount(), b.getModelId(),
			b.getParagraphIndex(), b.getElementIndex(), b.getCharIndex(), b.hasNote(), b.getNote(),
			b.getEndParagraphIndex(), b.getEndElementIndex(), b.getEndCharIndex(), b.getId());
	}

	void deleteBookmark(long bookmarkId) {
		myDatabase.delete("Bookmarks", "bookmark_id = ?", new String[] { String.valueOf(bookmarkId) });
	}

	public boolean isExistBookMarks() {
		// LIMIT 1 stops at the first row, so the check costs the same however many bookmarks
		// exist.
		final Cursor cursor = myDatabase.rawQuery("SELECT bookmark_id FROM Bookmarks LIMIT 1", null);
		try {
			return cursor.moveToNext();
		} finally {
			cursor.close();
		}
	}

	// ---------- .lbm files ----------

	private static int fileSize(String path) {
		// File.length gives 0 for a missing file, so a book whose file is gone gets size 0, both
		// in the export and in findBook.
		return (int) new File(path).length();
	}

	private static void putDate(JSONObject object, String key, Date date) throws JSONException {
		// A null date leaves the key out, and getDate reads that absence back as null.
		if (date != null) {
			object.put(key, date.getTime());
		}
	}

	private static Date getDate(JSONObject object, String key) {
		// optLong turns a value that is present but not numeric into 0, which is the epoch.
		return object.has(key) ? new Date(object.optLong(key)) : null;
	}

	/** Writes all bookmarks to the file, grouped by book. */
	public void exportBookMarks(String path) {
		final JSONArray books = new JSONArray();
		try {
			// Only books with at least one bookmark are listed. infos and ids are parallel lists:
			// entry i of one belongs to entry i of the other.
			final Cursor cursor = myDatabase.rawQuery("SELECT book_id, file_name FROM Books WHERE book_id IN (SELECT book_id FROM Bookmarks)", null);
			final ArrayList<ExportBookMarkInfo> infos = new ArrayList<ExportBookMarkInfo>();
			final ArrayList<Long> ids = new ArrayList<Long>();
			try {
				while (cursor.moveToNext()) {
					final ExportBookMarkInfo info = new ExportBookMarkInfo();
					// The book is identified by its short name and its current size on disk, not
					// by its path; findBook matches the same pair on import.
					info.setBookKernelFileName(ZLFile.createFileByPath(cursor.getString(1)).getShortName());
					info.setBookKernelFileSize(fileSize(cursor.getString(1)));
					infos.add(info);
					ids.add(cursor.getLong(0));
				}
			} finally {
				cursor.close();
			}
			// All bookmarks are loaded once and then filtered for each book below, so the work
			// grows with the number of books times the number of bookmarks.
			final List<Bookmark> bookmarks = loadAllBookmarks();
			for (int i = 0; i < infos.size(); ++i) {
				final ExportBookMarkInfo info = infos.get(i);
				for (Bookmark b : bookmarks) {
					if (b.getBookId() == ids.get(i)) {
						// hasNote becomes 1 or 0 here to match the integer that import reads with
						// optInt.
						info.addBookMark(b.getText(), b.getTime(Bookmark.CREATION), b.getTime(Bookmark.MODIFICATION),
							b.getTime(Bookmark.ACCESS), b.getAccessCount(), b.getParagraphIndex(), b.getElementIndex(),
							b.getCharIndex(), b.getModelId(), b.hasNote() ? 1 : 0, b.getNote(),
							b.getEndParagraphIndex(), b.getEndElementIndex(), b.getEndCharIndex());
					}
				}
				// Each bookmark becomes one JSON object under the ExportBookMarkInfo.BookMark
				// keys, and putDate leaves out any null dates.
				final JSONArray marks = new JSONArray();
				for (ExportBookMarkInfo.BookMark mark : info.getBookMarkList()) {
					final JSONObject object = new JSONObject();
					object.put(ExportBookMarkInfo.BookMark.KEY_JSON_TEXT, mark.getText());
					putDate(object, ExportBookMarkInfo.BookMark.KEY_JSON_CREATE_TIME, mark.getCreateTime());
					putDate(object, ExportBookMarkInfo.BookMark.KEY_JSON_MODIFICATION_TIME, mark.getModificationTime());
					putDate(object, ExportBookMarkInfo.BookMark.KEY_JSON_ACCESS_TIME, mark.getAccessTime());
					object.put(ExportBookMarkInfo.BookMark.KEY_JSON_ACCESS_COUNT, mark.getAccessCount());
					object.put(ExportBookMarkInfo.BookMark.KEY_JSON_PARAGRAPH_INDEX, mark.getParagraphIndex());
					object.put(ExportBookMarkInfo.BookMark.KEY_JSON_WORD_INDEX, mark.getWordIndex());
					object.put(ExportBookMarkInfo.BookMark.KEY_JSON_CHAR_INDEX, mark.getCharIndex());
					object.put(ExportBookMarkInfo.BookMark.KEY_JSON_MODEL_ID, mark.getModelId());
					object.put(ExportBookMarkInfo.BookMark.KEY_JSON_HAS_NOTE, mark.getHasNote());
					object.put(ExportBookMarkInfo.BookMark.KEY_JSON_NOTE, mark.getNote());
					object.put(ExportBookMarkInfo.BookMark.KEY_JSON_END_PARAGRAPH, mark.getEndParagraph());
					object.put(ExportBookMarkInfo.BookMark.KEY_JSON_END_WORD, mark.getEndWord());
					object.put(ExportBookMarkInfo.BookMark.KEY_JSON_END_CHAR, mark.getEndChar());
					marks.put(object);
				}
				final JSONObject book = new JSONObject();
				book.put(ExportBookMarkInfo.KEY_JSON_BOOK_KERNEL_FILE_NAME, info.getBookKernelFileName());
				book.put(ExportBookMarkInfo.KEY_JSON_BOOK_KERNEL_FILE_SIZE, info.getBookKernelFileSize());
				book.put(ExportBookMarkInfo.KEY_JSON_BOOK_MARKS_ARRAY, marks);
				books.put(book);
			}
			// The file is opened only after every object has been built, so a JSON error above
			// leaves it unwritten; FileOutputStream replaces any existing file.
			final OutputStream stream = new FileOutputStream(path);
			try {
				stream.write(books.toString().getBytes("UTF-8"));
			} finally {
				stream.close();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** Adds the file's bookmarks to the books here with the same file name and size. */
	public void importBookMarks(String path) {
		try {
			// The whole file is read into memory first, because JSONArray parses the complete text
			// at once.
			final InputStream stream = new FileInputStream(path);
			final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try {
				final byte[] buffer = new byte[8192];
				for (int n; (n = stream.read(buffer)) > 0; ) {
					bytes.write(buffer, 0, n);
				}
			} finally {
				stream.close();
			}
			final JSONArray books = new JSONArray(bytes.toString("UTF-8"));
			for (int i = 0; i < books.length(); ++i) {
				final JSONObject book = books.getJSONObject(i);
				// getString and getInt throw JSONException when a book's keys are missing, and
				// that ends the whole import at this point.
				final long bookId = findBook(book.getString(ExportBookMarkInfo.KEY_JSON_BOOK_KERNEL_FILE_NAME),
					book.getInt(ExportBookMarkInfo.KEY_JSON_BOOK_KERNEL_FILE_SIZE));
				// A book with no local file of the same name and size is skipped together with its
				// bookmarks.
				if (bookId == -1) {
					continue;
				}
				final JSONArray marks = book.getJSONArray(ExportBookMarkInfo.KEY_JSON_BOOK_MARKS_ARRAY);
				for (int j = 0; j < marks.length(); ++j) {
					final JSONObject m = marks.getJSONObject(j);
					final Date creation = getDate(m, ExportBookMarkInfo.BookMark.KEY_JSON_CREATE_TIME);
					// Every bookmark is inserted as a new row (id -1), so importing the same file
					// twice stores each bookmark twice. A missing number reads as 0 through
					// optInt, and a missing string reads as the empty string through optString.
					insertBookmark(bookId, m.optString(ExportBookMarkInfo.BookMark.KEY_JSON_TEXT),
						creation == null ? new Date() : creation,
						getDate(m, ExportBookMarkInfo.BookMark.KEY_JSON_MODIFICATION_TIME),
						getDate(m, ExportBookMarkInfo.BookMark.KEY_JSON_ACCESS_TIME),
						m.optInt(ExportBookMarkInfo.BookMark.KEY_JSON_ACCESS_COUNT),
						m.optString(ExportBookMarkInfo.BookMark.KEY_JSON_MODEL_ID),
						m.optInt(ExportBookMarkInfo.BookMark.KEY_JSON_PARAGRAPH_INDEX),
						m.optInt(ExportBookMarkInfo.BookMark.KEY_JSON_WORD_INDEX),
						m.optInt(ExportBookMarkInfo.BookMark.KEY_JSON_CHAR_INDEX),
						m.optInt(ExportBookMarkInfo.BookMark.KEY_JSON_HAS_NOTE) != 0,
						m.optString(ExportBookMarkInfo.BookMark.KEY_JSON_NOTE),
						m.optInt(ExportBookMarkInfo.BookMark.KEY_JSON_END_PARAGRAPH),
						m.optInt(ExportBookMarkInfo.BookMark.KEY_JSON_END_WORD),
						m.optInt(ExportBookMarkInfo.BookMark.KEY_JSON_END_CHAR), -1);
				}
			}
		} catch (JSONException e) {
			// No transaction wraps the import, so rows inserted before a failure stay in the
			// database.
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** The id of a book whose file has this name and size, or -1. */
	private long findBook(String fileName, int fileSize) {
		// Every book row is scanned and its file size is read from disk, because sizes are not
		// stored in the table; the first row matching both name and size wins.
		final Cursor cursor = myDatabase.rawQuery("SELECT book_id, file_name FROM Books", null);
		try {
			while (cursor.moveToNext()) {
				final String path = cursor.getString(1);
				if (ZLFile.createFileByPath(path).getShortName().equals(fileName) && fileSize(path) == fileSize) {
					return cursor.getLong(0);
				}
			}
		} finally {
			cursor.close();
		}
		return -1;
	}
}
