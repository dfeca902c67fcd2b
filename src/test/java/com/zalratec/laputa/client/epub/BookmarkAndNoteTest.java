/*
 * Runs the reader on a text book through the Reading helpers and checks bookmarks and notes end to
 * end. A bookmark is added from the reading screen, found in the list, used to open its page, then
 * edited and deleted. From a long-press selection, text is copied, a note is written and edited
 * again, and the word is searched. Results are read from toasts, list rows, the clipboard and
 * Bookmark.bookmarks(), which holds both bookmarks and notes, a note being a bookmark whose
 * hasNote is true.
 */
package com.zalratec.laputa.client.epub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.Context;
import android.text.ClipboardManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zalratec.areader.R;

import java.util.ArrayList;
import java.util.List;

import org.geometerplus.fbreader.library.Bookmark;
import org.geometerplus.zlibrary.text.view.ZLTextView;
import org.geometerplus.zlibrary.ui.android.view.ZLAndroidWidget;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BookmarkAndNoteTest {
	private static String toast(Activity activity, int message) {
		// Resolves the message resource so it can be compared with the text of the latest toast.
		return activity.getString(message);
	}

	/** The list of the bookmark (or notes) screen; its first row's text. */
	private static String firstRow(Activity list, int listId, int textId) {
		final ListView rows = list.findViewById(listId);
		// getChildAt only sees laid-out rows, so an empty list, as after a delete, gives null
		// rather than an exception.
		return rows.getChildCount() == 0 ? null : ((TextView) rows.getChildAt(0).findViewById(textId)).getText().toString();
	}

	/** Long-presses the bookmark list's first row and clicks the edit dialog's button after setting its text. */
	private static void edit(Activity list, String text, int button) {
		final ListView rows = list.findViewById(R.id.info_list);
		rows.getChildAt(0).performLongClick();
		// The long press opens the edit dialog, and the latest dialog is taken to be that one.
		final Dialog dialog = ShadowDialog.getLatestDialog();
		// With null, the field keeps its text; the delete step passes null.
		if (text != null) {
			((EditText) dialog.findViewById(R.id.bookMarkEditText)).setText(text);
		}
		dialog.findViewById(button).performClick();
		Reading.frames(list);
	}

	/** Add a bookmark (its default text is the page's opening words, an empty one is refused), list, open, edit and delete it. */
	@Test
	public void bookmarksAreAddedListedOpenedEditedAndDeleted() throws Exception {
		final FBReader reader = Reading.read(Reading.txt());
		final String first = Reading.page(reader);
		Reading.key(reader, KeyEvent.KEYCODE_VOLUME_DOWN);
		// After the volume-down page turn, lines holds the second page's text, whose first two
		// lines make the default bookmark text.
		final String[] lines = Reading.turned(reader, first).split("\n");
		// The reading position on the second page, compared later with where the bookmark leads.
		final String marked = Reading.position(true);
		Reading.touch(reader, 0.5f, 0.3f);
		Reading.touch(reader, 0.9f, 0.04f);
		final Activity add = Reading.next(reader);
		final EditText editor = add.findViewById(R.id.bookmark_text_editor);
		final String text = editor.getText().toString();
		// The default text is the page's first two lines, joined by a newline, followed by an
		// ellipsis.
		assertEquals(lines[0] + "\n" + lines[1] + "...", text);
		editor.setText("");
		// An empty text is refused: a warning toast appears and the screen stays open.
		Reading.click(add, R.id.btn_confirm);
		assertEquals(toast(add, R.string.toast_bookmark_text_empty), ShadowToast.getTextOfLatestToast());
		assertFalse(add.isFinishing());
		editor.setText(text);
		Reading.click(add, R.id.btn_confirm);
		assertEquals(toast(add, R.string.toast_added_bookmark), ShadowToast.getTextOfLatestToast());
		Reading.closed(add, reader);

		// back on the first page, the list opens the bookmark's page
		Reading.key(reader, KeyEvent.KEYCODE_VOLUME_UP);
		// split dropped the final newline, so joining the lines and adding it back rebuilds the
		// second page's text.
		Reading.turned(reader, String.join("\n", lines) + "\n");
		Reading.key(reader, KeyEvent.KEYCODE_MENU);
		Reading.click(reader, R.id.btn_frame_view_bookmark);
		Activity list = Reading.next(reader);
		assertEquals(text, firstRow(list, R.id.info_list, R.id.bookmark_text));
		final ListView rows = list.findViewById(R.id.info_list);
		// Clicking the row opens the bookmark: the list closes and the reader comes back at the
		// marked position.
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
		// The edit reaches the stored bookmark too, not only the list row.
		assertEquals("My mark", Bookmark.bookmarks().get(0).getText());
		edit(list, null, R.id.bookMarkDeleteButton);
		assertEquals(toast(list, R.string.delete_bookmark_success), ShadowToast.getTextOfLatestToast());
		assertEquals(null, firstRow(list, R.id.info_list, R.id.bookmark_text));
		// Delete empties both the list and the stored bookmarks.
		assertTrue(Bookmark.bookmarks().isEmpty());
	}

	private static String selected(FBReader reader) {
		return ((ZLAndroidWidget) reader.findViewById(R.id.main_view)).getSelectedText();
	}

	/** Long-presses the first word and picks the selection menu's note button; answers the note screen. */
	private static Activity note(FBReader reader) throws Exception {
		// This point near the top left falls on the book's first word, Chapter.
		Reading.longPress(reader, 0.1f, 0.06f);
		Reading.tap(reader, R.id.btn_note);
		return Reading.next(reader);
	}

	/** Types the note and leaves the note screen by a tap beside it. */
	private static void write(FBReader reader, Activity note, String text) {
		((EditText) note.findViewById(R.id.eTxtNote)).setText(text);
		// the screen goes off and on again: the note is saved on each pause
		Reading.cover(note);
		Reading.click(note, R.id.view_bg);
		Reading.closed(note, reader);
		// The note screen's own intent comes back to the reader with a cancelled result, as if
		// that screen had returned.
		Shadows.shadowOf(reader).receiveResult(note.getIntent(), Activity.RESULT_CANCELED, null);
	}

	private static List<Bookmark> notes() {
		final List<Bookmark> notes = new ArrayList<Bookmark>();
		for (Bookmark bookmark : Bookmark.bookmarks()) {
			// Only bookmarks that carry a note are kept; plain bookmarks are left out.
			if (bookmark.hasNote()) {
				notes.add(bookmark);
			}
		}
		return notes;
	}

	/**
	 * A long press selects a word; copy puts it on the clipboard; note saves one note, which
	 * the notes list shows and which can be edited; search finds the word in the book.
	 */
	@Test
	public void selectedTextIsCopiedNotedAndSearched() throws Exception {
		final FBReader reader = Reading.read(Reading.txt());
		final View menu = reader.findViewById(R.id.selection_menu);
		Reading.longPress(reader, 0.1f, 0.06f);
		assertEquals("Chapter", selected(reader));
		assertEquals(View.VISIBLE, menu.getVisibility());
		// Copy also hides the selection menu and clears the selection.
		Reading.tap(reader, R.id.btn_copy);
		assertEquals("Chapter", ((ClipboardManager) reader.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());
		assertEquals(reader.getString(R.string.toast_text_copied), ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, menu.getVisibility());
		assertEquals(null, selected(reader));

		Activity note = note(reader);
		// The selected word reaches the note screen in the intent's BOOKMARK_TEXT extra.
		assertEquals("Chapter", note.getIntent().getStringExtra(AddNoteActivity.BOOKMARK_TEXT));
		write(reader, note, "A note");
		assertEquals(1, notes().size());
		assertEquals("A note", notes().get(0).getNote());
		assertEquals(null, selected(reader));

		Reading.key(reader, KeyEvent.KEYCODE_MENU);
		Reading.click(reader, R.id.btn_frame_view_bookmark);
		final Activity list = Reading.next(reader);
		// Notes show in the second list, info_list_2, each row with the note and the words it
		// belongs to.
		assertEquals("A note", firstRow(list, R.id.info_list_2, R.id.txt_note));
		assertEquals("Chapter", firstRow(list, R.id.info_list_2, R.id.bookmark_text));
		Reading.key(list, KeyEvent.KEYCODE_BACK);
		Reading.closed(list, reader);

		// the same words again open their note for editing
		note = note(reader);
		assertEquals("A note", ((EditText) note.findViewById(R.id.eTxtNote)).getText().toString());
		write(reader, note, "Edited");
		// Noting the same words again edits the existing note, so there is still one note, now
		// reading Edited.
		assertEquals(1, notes().size());
		assertEquals("Edited", notes().get(0).getNote());

		Reading.longPress(reader, 0.1f, 0.06f);
		Reading.tap(reader, R.id.btn_search);
		final Activity search = Reading.next(reader);
		// Search passes the selection as the standard query extra; once that screen closes, the
		// current text view holds find results and the search-result panel is shown.
		assertEquals("Chapter", search.getIntent().getStringExtra(SearchManager.QUERY));
		Reading.closed(search, reader);
		final ZLTextView view = (ZLTextView) ZLApplication.Instance().getCurrentView();
		assertTrue(view.hasFindResults());
		assertEquals(View.VISIBLE, Reading.child(reader, ControlPanelSearchResult.class).getVisibility());
	}
}
