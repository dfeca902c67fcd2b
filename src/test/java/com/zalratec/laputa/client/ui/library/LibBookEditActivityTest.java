/*
 * Tests the edit screen for one collection. A marked book is moved to a collection chosen through
 * the category picker's result, and then a marked book is deleted from "Mine" only, leaving its
 * book record. The database is filled directly through DatabaseManager on a content provider
 * registered with Robolectric.
 */
package com.zalratec.laputa.client.ui.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.zalratec.areader.R;
import com.zalratec.laputa.database.DatabaseManager;
import com.zalratec.laputa.database.DatabaseProvider;
import com.zalratec.laputa.model.BookInfo;
import com.zalratec.laputa.model.NativeCategoryInfo;

import org.geometerplus.zlibrary.ui.android.library.ZLAndroidApplication;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(application = ZLAndroidApplication.class)
public class LibBookEditActivityTest {
	@Test
	public void markedBookIsMovedToAPickedCollectionThenDeletedFromThisOne() {
		// The provider is registered under its authority before DatabaseManager.init, so the
		// manager's queries reach it.
		Robolectric.setupContentProvider(DatabaseProvider.class, DatabaseProvider.AUTHORITY);
		// Clearing the singleton makes init build a new manager for this test's application.
		// Otherwise an instance from an earlier test in the same JVM would be reused.
		ReflectionHelpers.setStaticField(DatabaseManager.class, "sInstance", null);
		DatabaseManager.init(RuntimeEnvironment.getApplication());
		DatabaseManager db = ZLAndroidApplication.getDatabaseManager();
		for (String name : new String[] {"Mine", "Other"}) {
			NativeCategoryInfo category = new NativeCategoryInfo();
			category.setCategoryName(name);
			category.setBookIdList(",");
			db.insertCategory(category);
		}
		BookInfo book = new BookInfo();
		book.setBookName("Alpha");
		book.setBookDirPath("/sdcard/LaputaBooks/Alpha/Alpha.epub");
		db.insertBook(book);
		// Alpha is put into "Mine", the collection the edit screen lists.
		db.insertBookToNativeCateogry(db.queryBookByBookName("Alpha"), db.queryCategoryInfoByCategoryName("Mine"));

		Intent intent = new Intent(RuntimeEnvironment.getApplication(), LibBookEditActivity.class)
				.putExtra("actionType", 1).putExtra("selectCategoryName", "Mine");
		LibBookEditActivity activity = Robolectric.buildActivity(LibBookEditActivity.class, intent).setup().get();
		ListView list = (ListView) activity.findViewById(R.id.LibraryListView);
		View move = activity.findViewById(R.id.EditMoveButton);
		// Move stays disabled until a row is marked.
		assertFalse(move.isEnabled());

		// A null view is enough for marking, which the next line confirms by the button becoming
		// enabled.
		list.performItemClick(null, 0, 0);
		assertTrue(move.isEnabled());
		move.performClick();
		ShadowActivity shadow = Shadows.shadowOf(activity);
		// Move asks for a collection through a started-for-result screen, tagged as coming from
		// the edit screen.
		Intent pick = shadow.getNextStartedActivityForResult().intent;
		assertEquals("typeComeFromEdit", pick.getStringExtra("keyComeFromType"));
		// The picker's answer naming "Other" is fed back as a result, and the book is added to
		// "Other" straight away.
		shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("selectCategoryName", "Other"));
		assertEquals(1, db.queryBooksByCategoryName("Other").size());
		// The marks are cleared after the move, which disables Move again.
		assertFalse(move.isEnabled());

		list.performItemClick(null, 0, 0);
		activity.findViewById(R.id.EditDeleteButton).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Deletion runs only after the positive button, and the looper is idled so posted work
		// finishes.
		ShadowLooper.idleMainLooper();
		assertEquals(0, db.queryBooksByCategoryName("Mine").size());
		assertEquals(0, list.getAdapter().getCount());
		// Deleting from a collection leaves the book's own record.
		assertNotNull(db.queryBookByBookName("Alpha"));
	}
}
