package com.zalratec.laputa.client.epub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zalratec.areader.R;

import java.io.File;

import org.geometerplus.fbreader.library.Bookmark;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BookmarkAndNoteTest {
	private static FBReader open(File book) throws Exception {
		final Activity shelf = Reading.shelf();
		Reading.importAll(shelf);
		return Reading.open(shelf, book);
	}

	private static String toast(Activity activity, int message) {
		return activity.getString(message);
	}

	/** The list of the bookmark (or notes) screen; its first row's text. */
	private static String firstRow(Activity list, int listId, int textId) {
		final ListView rows = list.findViewById(listId);
		return rows.getChildCount() == 0 ? null : ((TextView) rows.getChildAt(0).findViewById(textId)).getText().toString();
	}

	/** Long-presses the bookmark list's first row and clicks the edit dialog's button after setting its text. */
	private static void edit(Activity list, String text, int button) {
		final ListView rows = list.findViewById(R.id.info_list);
		rows.getChildAt(0).performLongClick();
		final Dialog dialog = ShadowDialog.getLatestDialog();
		if (text != null) {
			((EditText) dialog.findViewById(R.id.bookMarkEditText)).setText(text);
		}
		dialog.findViewById(button).performClick();
		Reading.frames(list);
	}

	/** Job 5: add a bookmark (its default text is the page's opening words, an empty one is refused), list, open, edit and delete it. */
	@Test
	public void bookmarksAreAddedListedOpenedEditedAndDeleted() throws Exception {
		final FBReader reader = open(Reading.txt());
		final String first = Reading.page(reader);
		Reading.key(reader, KeyEvent.KEYCODE_VOLUME_DOWN);
		final String[] lines = Reading.turned(reader, first).split("\n");
		final String marked = Reading.position(true);
		Reading.touch(reader, 0.5f, 0.3f);
		Reading.touch(reader, 0.9f, 0.04f);
		final Activity add = Reading.next(reader);
		final EditText editor = add.findViewById(R.id.bookmark_text_editor);
		final String text = editor.getText().toString();
		assertEquals(lines[0] + "\n" + lines[1] + "...", text);
		editor.setText("");
		Reading.click(add, R.id.btn_confirm);
		assertEquals(toast(add, R.string.toast_bookmark_text_empty), ShadowToast.getTextOfLatestToast());
		assertFalse(add.isFinishing());
		editor.setText(text);
		Reading.click(add, R.id.btn_confirm);
		assertEquals(toast(add, R.string.toast_added_bookmark), ShadowToast.getTextOfLatestToast());
		Reading.closed(add, reader);

		// back on the first page, the list opens the bookmark's page
		Reading.key(reader, KeyEvent.KEYCODE_VOLUME_UP);
		Reading.turned(reader, String.join("\n", lines) + "\n");
		Reading.key(reader, KeyEvent.KEYCODE_MENU);
		Reading.click(reader, R.id.btn_frame_view_bookmark);
		Activity list = Reading.next(reader);
		assertEquals(text, firstRow(list, R.id.info_list, R.id.bookmark_text));
		final ListView rows = list.findViewById(R.id.info_list);
		rows.performItemClick(rows.getChildAt(0), 0, 0);
		Reading.closed(list, reader);
		Reading.page(reader);
		assertEquals(marked, Reading.position(true));

		Reading.key(reader, KeyEvent.KEYCODE_MENU);
		Reading.click(reader, R.id.btn_frame_view_bookmark);
		list = Reading.next(reader);
		edit(list, "My mark", R.id.bookMarkConfirmButton);
		assertEquals(toast(list, R.string.modify_bookmark_success), ShadowToast.getTextOfLatestToast());
		assertEquals("My mark", firstRow(list, R.id.info_list, R.id.bookmark_text));
		assertEquals("My mark", Bookmark.bookmarks().get(0).getText());
		edit(list, null, R.id.bookMarkDeleteButton);
		assertEquals(toast(list, R.string.delete_bookmark_success), ShadowToast.getTextOfLatestToast());
		assertEquals(null, firstRow(list, R.id.info_list, R.id.bookmark_text));
		assertTrue(Bookmark.bookmarks().isEmpty());
	}
}
