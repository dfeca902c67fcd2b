/*
 * Tests run the book database through the application's DatabaseManager under Robolectric. They
 * check the listed categories, category membership after books are inserted, the minimum book
 * order, distinct authors and the update-task table. Books come from a helper that inserts and
 * then reads back by path, so each test works with stored ids.
 */
package com.zalratec.laputa.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;

import com.zalratec.laputa.model.BookInfo;
import com.zalratec.laputa.model.NativeCategoryInfo;
import com.zalratec.laputa.model.netdata.NetCategoryInfo;

import org.geometerplus.zlibrary.ui.android.library.ZLAndroidApplication;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The provider's contract, through DatabaseManager as the app uses it. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseManagerTest {

	private DatabaseManager db;

	@Before
	public void setUp() {
		db = ZLAndroidApplication.getDatabaseManager();
	}

	/**
	 * Reading back by path gives the returned book its stored id, and insertBook must report true
	 * first.
	 */
	private BookInfo insert(String name, String path, String author, int order) {
		BookInfo book = new BookInfo();
		book.setBookName(name);
		book.setBookDirPath(path);
		book.setBookAuthorName(author);
		book.setBookOrder(order);
		assertTrue(db.insertBook(book));
		return db.queryBookByBookPath(path);
	}

	@Test
	public void systemCollectionsStartEmpty() {
		List<String> shown = new ArrayList<String>();
		for (NativeCategoryInfo c : db.queryAllCategories()) {
			shown.add(c.getCategoryName());
			assertEquals(",", c.getBookIdList());
		}
		// Only these three categories are listed, in this order. My Favorites and Author still
		// answer "," when asked by name.
		assertEquals(List.of("All", "Recent Read", "PDF"), shown);
		assertEquals(",", db.queryBookIdsInCategory("My Favorites"));
		assertEquals(",", db.queryBookIdsInCategory("Author"));
	}

	@Test
	public void insertedBookJoinsAllAndPdf() {
		BookInfo epub = insert("one", "/sd/one.epub", "x", 0);
		BookInfo pdf = insert("two", "/sd/two.PDF", "y", 0);
		// Id lists are wrapped in commas, so ids 1 and 2 give ",1,2,". The upper-case ".PDF" path
		// is expected to join PDF.
		assertEquals("," + epub.getId() + "," + pdf.getId() + ",", db.queryBookIdsInCategory("All"));
		assertEquals("," + pdf.getId() + ",", db.queryBookIdsInCategory("PDF"));
		pdf.setBookOrder(-5);
		// updateBook returns the number of rows changed, one here.
		assertEquals(1, db.updateBook(pdf));
		assertEquals(-5, db.queryBookByBookID((int) pdf.getId()).getBookOrder());
	}

	@Test
	public void minBookOrder() {
		// With no books the minimum is 0. After orders 2 and -3 it becomes -3.
		assertEquals(0, db.getMinBookOrder());
		insert("a", "/sd/a.epub", "x", 2);
		insert("b", "/sd/b.epub", "x", -3);
		assertEquals(-3, db.getMinBookOrder());
	}

	@Test
	public void distinctAuthorsByBookName() {
		insert("c", "/sd/c.epub", "Carol", 0);
		insert("b", "/sd/b.epub", "Bob", 0);
		insert("a", "/sd/a.epub", "Carol", 0);
		// Ordering by book name puts "a" (Carol) before "b" (Bob), and Carol's second book adds no
		// duplicate.
		assertEquals(List.of("Carol", "Bob"), db.queryAllAuthor());
	}

	@Test
	public void updateTaskTableTakesItsColumns() {
		assertEquals(0, db.queryAllUpdateTask().size());
		// A task that was never stored matches no row, so nothing changes.
		assertEquals(0, db.updateUpdateTask(new NetCategoryInfo()));

		// a task read back keeps its row, so a retry's update and the finished task's delete reach it
		final ContentValues row = new ContentValues();
		row.put("title", "Dune");
		// The row is inserted straight through the content resolver, with only a title.
		RuntimeEnvironment.getApplication().getContentResolver().insert(DatabaseProvider.CONTENT_URI_UPDATE_TASK, row);
		final NetCategoryInfo task = db.queryAllUpdateTask().get(0);
		task.setTitle("Sands");
		assertEquals(1, db.updateUpdateTask(task));
		assertEquals("Sands", db.queryAllUpdateTask().get(0).getTitle());
		assertEquals(1, db.deleteUpdateTaskById(task.getId()));
		assertEquals(0, db.queryUpdateTaskCount());
	}
}
