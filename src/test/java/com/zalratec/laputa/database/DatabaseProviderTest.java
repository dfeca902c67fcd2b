package com.zalratec.laputa.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.zalratec.laputa.model.NativeCategoryInfo;
import com.zalratec.laputa.model.TaskInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DatabaseProviderTest {

	private ContentResolver resolver;

	@Before
	public void setUp() {
		Robolectric.setupContentProvider(DatabaseProvider.class, DatabaseProvider.AUTHORITY);
		resolver = RuntimeEnvironment.getApplication().getContentResolver();
	}

	private long insertBook(String name, String author, int order) {
		ContentValues values = new ContentValues();
		values.put("book_name", name);
		values.put("book_author", author);
		values.put("book_order", order);
		Uri uri = resolver.insert(DatabaseProvider.CONTENT_URI_BOOK, values);
		return Integer.valueOf(uri.getLastPathSegment());
	}

	@Test
	public void systemCollectionsStartEmpty() {
		for (String name : new String[] { "All", "Recent Read", "PDF", "My Favorites", "Author" }) {
			Cursor c = resolver.query(DatabaseProvider.CONTENT_URI_CATEGORY,
					NativeCategoryInfo.PROJECTION, "category_name=?", new String[] { name }, null);
			assertTrue(name, c.moveToFirst());
			assertEquals(",", c.getString(c.getColumnIndex("category_book_list")));
			c.close();
		}
	}

	@Test
	public void insertAnswersTheRowId() {
		insertBook("first", "x", 0);
		long id = insertBook("second", "y", 0);
		Cursor c = resolver.query(DatabaseProvider.CONTENT_URI_BOOK, null, "_id=" + id, null, null);
		assertTrue(c.moveToFirst());
		assertEquals("second", c.getString(c.getColumnIndex("book_name")));
		c.close();
		// updateBook keys on the id quoted as text
		ContentValues values = new ContentValues();
		values.put("book_order", -1);
		assertEquals(1, resolver.update(DatabaseProvider.CONTENT_URI_BOOK, values,
				"_id='" + id + "'", null));
	}

	@Test
	public void minBookOrder() {
		assertEquals(0, minOrder());
		insertBook("a", "x", 2);
		insertBook("b", "x", -3);
		assertEquals(-3, minOrder());
	}

	private int minOrder() {
		Cursor c = resolver.query(DatabaseProvider.CONTENT_URI_BOOK, new String[] { "_id" },
				null, null, "get min book order");
		assertTrue(c.moveToFirst());
		int min = c.getInt(0);
		c.close();
		return min;
	}

	@Test
	public void distinctAuthorsByBookName() {
		insertBook("c", "Carol", 0);
		insertBook("b", "Bob", 0);
		insertBook("a", "Carol", 0);
		Cursor c = resolver.query(DatabaseProvider.CONTENT_URI_BOOK, null, null, null,
				"book_name ASC  distinct author");
		List<String> authors = new ArrayList<String>();
		while (c.moveToNext()) {
			authors.add(c.getString(c.getColumnIndex("book_author")));
		}
		c.close();
		assertEquals(List.of("Carol", "Bob"), authors);
	}

	@Test
	public void updateTaskColumnRight() {
		Cursor c = resolver.query(DatabaseProvider.CONTENT_URI_UPDATE_TASK, TaskInfo.PROJECTION,
				null, null, null);
		assertEquals(0, c.getCount());
		c.close();
		ContentValues values = new ContentValues();
		values.put("right", "public domain");
		assertEquals(0, resolver.update(DatabaseProvider.CONTENT_URI_UPDATE_TASK, values,
				"_id=-1", null));
	}
}
