/*
 * A book file with its database id, title, encoding and authors. getByFile prefers the database
 * record. Otherwise the plugin chosen by PluginCollection fills the metadata through readMetaInfo,
 * and the new book is saved so that it gets an id.
 */
package org.geometerplus.fbreader.library;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.geometerplus.fbreader.formats.FormatPlugin;
import org.geometerplus.fbreader.formats.PluginCollection;
import org.geometerplus.zlibrary.core.filesystem.ZLFile;

public class Book {
	/** The book kept in the database under this id, or null. */
	public static Book getById(long bookId) {
		return BooksDatabase.Instance().loadBook(bookId);
	}

	/**
	 * The book of this file: the database's record, or a new one when a plugin reads the file's
	 * description (it is then kept); null when no plugin reads it.
	 */
	public static Book getByFile(ZLFile file) {
		final BooksDatabase database = BooksDatabase.Instance();
		// The database may be absent; the book is then read from the file and keeps id -1.
		Book book = database == null ? null : database.loadBookByFile(file.getPath());
		if (book == null) {
			book = new Book(file);
			if (!book.readMetaInfo()) {
				return null;
			}
			if (database != null) {
				book.myId = database.saveBook(book);
			}
		}
		return book;
	}

	public final ZLFile File;

	/**
	 * Stays -1 until the database gives the book an id.
	 */
	private long myId = -1;
	private String myTitle;
	private String myEncoding;
	private final ArrayList<Author> myAuthors = new ArrayList<Author>();

	public Book(ZLFile file) {
		File = file;
	}

	public long getId() {
		return myId;
	}

	void setId(long id) {
		myId = id;
	}

	/** Fills title, authors and encoding through the file's plugin; false when none reads it. */
	public boolean readMetaInfo() {
		final FormatPlugin plugin = PluginCollection.Instance().getPlugin(File);
		return plugin != null && plugin.readMetaInfo(this);
	}

	public String getTitle() {
		return myTitle;
	}

	public void setTitle(String title) {
		myTitle = title;
	}

	public String getEncoding() {
		return myEncoding;
	}

	public void setEncoding(String encoding) {
		myEncoding = encoding;
	}

	public List<Author> authors() {
		return Collections.unmodifiableList(myAuthors);
	}

	/** Names given as "Last, First" sort by the part before the comma. */
	public void addAuthor(String name) {
		if (name == null) {
			return;
		}
		name = name.trim();
		if (name.length() == 0) {
			return;
		}
		final int comma = name.indexOf(',');
		// For example, "Tolkien, J. R. R." gives "tolkien", "Jane Austen" gives "austen", and
		// "Homer", with no space, gives "homer"; a comma at index 0 is ignored.
		final String sortKey = (comma > 0 ? name.substring(0, comma) : name.substring(name.lastIndexOf(' ') + 1)).toLowerCase();
		final Author author = new Author(name, sortKey);
		// Author equality compares both name and key, so the same name given twice is added once.
		if (!myAuthors.contains(author)) {
			myAuthors.add(author);
		}
	}

	/** Nothing reads a book's cover back from here, so it is not kept. */
	public void saveCover(Bitmap cover) {
	}
}
