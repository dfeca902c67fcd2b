/*
 * Runs bookmarks through BooksDatabase: saving, reading back sorted by time, updating by id,
 * surviving a reopened database, deletion, and export to an .lbm file followed by import into a
 * new empty database. Each new BooksDatabase(context, name) is followed by calls through
 * BooksDatabase.Instance() and Bookmark.bookmarks(), which the test expects to use the database
 * created last. describe() folds the text, start and end positions, note and creation time into
 * one string, so the export and import round trip can be compared.
 */
package org.geometerplus.fbreader.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.geometerplus.zlibrary.core.filesystem.ZLFile;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BookmarkTest {

	private static List<Bookmark> sorted() {
		final List<Bookmark> list = Bookmark.bookmarks();
		// ByTimeComparator puts the most recent first, so newer (2000) comes before older (1000).
		Collections.sort(list, new Bookmark.ByTimeComparator());
		return list;
	}

	private static String describe(Bookmark b) {
		return b.getText() + "|" + b.getParagraphIndex() + "," + b.getElementIndex() + "," + b.getCharIndex()
			+ "|" + b.hasNote() + "|" + b.getNote() + "|" + b.getEndParagraphIndex() + "," + b.getEndElementIndex()
			+ "," + b.getEndCharIndex() + "|" + b.getTime(Bookmark.CREATION).getTime();
	}

	@Test
	public void bookmarksAreKeptUpdatedDeletedExportedAndImported() throws Exception {
		final Context context = RuntimeEnvironment.getApplication();
		final File file = File.createTempFile("marked", ".txt");
		final FileOutputStream out = new FileOutputStream(file);
		out.write("Some text\nto mark\n".getBytes("UTF-8"));
		out.close();

		new BooksDatabase(context, "books.db");
		final Book book = Book.getByFile(ZLFile.createFileByPath(file.getPath()));
		assertEquals(book.getId(), Book.getById(book.getId()).getId());
		assertFalse(BooksDatabase.Instance().isExistBookMarks());
		new Bookmark(-1, book.getId(), "t", "older", new Date(1000), null, null, 0, "m", 1, 2, 0, false, "", 0, 0, 0).save();
		new Bookmark(-1, book.getId(), "t", "newer", new Date(2000), null, null, 0, "m", 0, 1, 0, true, "a note", 1, 1, 3).save();
		assertEquals("newer", sorted().get(0).getText());

		new BooksDatabase(context, "books.db");
		final List<Bookmark> reopened = sorted();
		assertEquals(2, reopened.size());
		final Bookmark older = reopened.get(1);
		// Saving with an existing id updates that row: the count stays at 2, and the added 3000
		// date moves it to the front.
		new Bookmark(older.getId(), book.getId(), "t", "changed", older.getTime(0), new Date(3000), null, 0, "m",
			1, 2, 0, false, "", 0, 0, 0).save();
		assertEquals("changed", sorted().get(0).getText());
		assertEquals(2, sorted().size());

		final File lbm = File.createTempFile("marks", ".lbm");
		BooksDatabase.Instance().exportBookMarks(lbm.getPath());
		// The snapshot is taken before the delete, to compare with the imported copies.
		final String exported = describe(sorted().get(0)) + describe(sorted().get(1));
		sorted().get(1).delete();
		assertEquals(1, sorted().size());

		new BooksDatabase(context, "empty.db");
		assertFalse(BooksDatabase.Instance().isExistBookMarks());
		// The book is registered again in the new database before the import.
		Book.getByFile(ZLFile.createFileByPath(file.getPath()));
		BooksDatabase.Instance().importBookMarks(lbm.getPath());
		assertTrue(BooksDatabase.Instance().isExistBookMarks());
		assertEquals(exported, describe(sorted().get(0)) + describe(sorted().get(1)));
	}
}
