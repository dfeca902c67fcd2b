/*
 * Checks the reading screen through the Reading helpers. Books of each kind open from the shelf,
 * and pages turn in each flip mode. The top and bottom menus show, hide and start their screens,
 * and the contents list follows the reading place. Back closes panels in order before leaving the
 * book. Each test starts the app afresh through Reading.shelf or Reading.read and drives it by
 * touches and keys. Activities the reader starts are either built by Reading.next and later passed
 * to Reading.closed, or only read as intents through Reading.started.
 */
package com.zalratec.laputa.client.epub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.content.Intent;
import android.database.Cursor;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalratec.areader.R;
import com.zalratec.areader.Steps;

import com.zalratec.laputa.client.ui.shelf.ReadingHelpTipsActivity;
import com.zalratec.laputa.model.NativeCategoryInfo;

import java.io.File;

import org.geometerplus.fbreader.fbreader.FBView;
import org.geometerplus.zlibrary.core.options.ZLStringOption;
import org.geometerplus.zlibrary.text.view.ZLTextView;
import org.geometerplus.zlibrary.ui.android.view.ZLAndroidWidget;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReadingScreenTest {
	private static void opens(Activity shelf, File book, String firstLines) throws Exception {
		// After the first lines are checked, back leaves the book and the main screen comes to the
		// front, ready for the next book on the same shelf.
		final FBReader reader = Reading.open(shelf, book);
		assertTrue(Reading.page(reader).startsWith(firstLines));
		Reading.key(reader, KeyEvent.KEYCODE_BACK);
		Reading.closed(reader, Reading.main);
	}

	/** A book of each kind opens from the shelf on its first page; a damaged one is refused. */
	@Test
	public void eachKindOfBookOpensFromTheShelf() throws Exception {
		// All books go on the card before the app starts, so a single import brings them all in.
		final File txt = Reading.txt(), umd = Reading.umd(), chm = Reading.chm(), epub = Reading.epub();
		// Not a zip, so the reader cannot open it.
		final File damaged = Steps.card("damaged.epub", "not a zip".getBytes("UTF-8"));
		final Activity shelf = Reading.shelf(false);
		Reading.importAll(shelf);
		opens(shelf, txt, "Chapter One\nLine 1 of the plain text book\n");
		opens(shelf, umd, "One a\nOne b\nTwo only\n");
		opens(shelf, chm, "Chapter one\nHello\u00A0CHM world.\n");
		opens(shelf, epub, "Chapter 1\nText of chapter 1.\n");

		// open returns once the reader is finishing, which the damaged book causes; the toast
		// gives the reason.
		final FBReader reader = Reading.open(shelf, damaged);
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.toast_damage_books), ShadowToast.getTextOfLatestToast());
		Reading.closed(reader, Reading.main);
	}

	/** Pages turn forward and back by touch and by the volume keys in each flip mode. */
	@Test
	public void pagesTurnByTouchAndVolumeKeysInEachFlipMode() throws Exception {
		final FBReader reader = Reading.read(Reading.txt());
		final String first = Reading.page(reader);
		// The first page's end, compared below with the next page's start.
		final String end = Reading.position(false);
		// choices on the flip screen: page curl, gliding, none
		final int[] labels = { R.string.flipping, R.string.gliding, R.string.none };
		for (int choice : new int[] { 0, 1, 2 }) {
			Reading.option(reader, R.id.FlipPatternButton, choice);
			assertEquals(reader.getString(labels[choice]), ((TextView) reader.findViewById(R.id.FlipPatternButton)).getText().toString());
			// A tap at 90% of the width turns forward, and one at 10% turns back.
			Reading.touch(reader, 0.9f, 0.3f);
			final String second = Reading.turned(reader, first);
			// the next page starts where the first ended
			assertEquals(end, Reading.position(true));
			Reading.touch(reader, 0.1f, 0.3f);
			assertEquals(first, Reading.turned(reader, second));
			// A swipe from right to left turns forward; the swipe from left to right after it
			// turns back.
			Reading.touch(reader, 0.9f, 0.3f, 0.5f, 0.3f, 0.1f, 0.3f);
			assertEquals(second, Reading.turned(reader, first));
			Reading.touch(reader, 0.1f, 0.3f, 0.5f, 0.3f, 0.9f, 0.3f);
			assertEquals(first, Reading.turned(reader, second));
			// Volume down turns forward and volume up turns back.
			Reading.key(reader, KeyEvent.KEYCODE_VOLUME_DOWN);
			assertEquals(second, Reading.turned(reader, first));
			Reading.key(reader, KeyEvent.KEYCODE_VOLUME_UP);
			assertEquals(first, Reading.turned(reader, second));
		}
	}

	private static boolean topMenuShown() {
		// The top margin option takes its menu value while the top menu is shown, so it serves as
		// the menu's state.
		return ((FBView) ZLApplication.Instance().getCurrentView()).getTopMarginOption().getValue() == FBView.TOP_MARGIN_SHOW_MENU;
	}

	private static String profile() {
		// The colour profile that the day/night buttons switch between; empty when never set.
		return new ZLStringOption("Options", "ColorProfile", "").getValue();
	}

	/** The activity the reader started next, which must be of the given class. */
	private static Intent started(FBReader reader, Class<?> type) {
		final Intent intent = Reading.started(reader);
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/** Taps the top menu's icon: content, read aloud, day/night, settings, add bookmark. */
	private static void icon(FBReader reader, int index) {
		// Each of the five icons spans a fifth of the width: index 1 gives (1 + 0.5) / 5 = 0.3,
		// and 0.04 of the height is inside the menu band.
		Reading.touch(reader, (index + 0.5f) / 5, 0.04f);
	}

	/**
	 * A tap in the middle shows and hides the top menu (it hides the bottom menu when that
	 * is shown); the buttons of both menus do what their code says.
	 */
	@Test
	public void menusShowHideAndTheirButtonsWork() throws Exception {
		final FBReader reader = Reading.read(Reading.txt());
		final View footer = reader.findViewById(R.id.foot_view), settings = reader.findViewById(R.id.ReadSettingLinearLayout);
		// A bitmap of the page before any menu is shown, used for the pixel check below.
		final Bitmap before = Steps.draw(reader);
		Reading.touch(reader, 0.5f, 0.3f);
		assertTrue(topMenuShown());
		Reading.touch(reader, 0.5f, 0.3f);
		assertFalse(topMenuShown());
		// the page is drawn opaque again, in its own colour
		assertEquals(before.getPixel(before.getWidth() - 3, 100), Steps.draw(reader).getPixel(before.getWidth() - 3, 100));
		Reading.key(reader, KeyEvent.KEYCODE_MENU);
		assertEquals(View.VISIBLE, footer.getVisibility());
		Reading.touch(reader, 0.5f, 0.3f);
		// With the bottom menu shown, a middle tap only hides it, and the top menu stays hidden.
		assertEquals(View.INVISIBLE, footer.getVisibility());
		assertFalse(topMenuShown());

		// the bottom menu's buttons
		Reading.key(reader, KeyEvent.KEYCODE_MENU);
		Reading.click(reader, R.id.btn_frame_read_mode);
		assertEquals("defaultDark", profile());
		Reading.click(reader, R.id.btn_frame_read_mode);
		assertEquals("defaultLight", profile());
		Reading.click(reader, R.id.btn_frame_view_content);
		Intent intent = started(reader, ShowChapterInfoActivity.class);
		// The extra picks the list: 0 for contents and 1 for bookmarks; the default of -1 makes a
		// missing extra fail.
		assertEquals(0, intent.getByteExtra("showWhat", (byte) -1));
		Reading.click(reader, R.id.btn_frame_view_bookmark);
		intent = started(reader, ShowChapterInfoActivity.class);
		assertEquals(1, intent.getByteExtra("showWhat", (byte) -1));
		Reading.click(reader, R.id.btn_frame_help);
		started(reader, ReadingHelpTipsActivity.class);
		// Starting the help screen also hides the bottom menu.
		assertEquals(View.INVISIBLE, footer.getVisibility());
		Reading.key(reader, KeyEvent.KEYCODE_MENU);
		Reading.click(reader, R.id.btn_frame_setting);
		// The settings open in place of the bottom menu.
		assertEquals(View.VISIBLE, settings.getVisibility());
		assertEquals(View.INVISIBLE, footer.getVisibility());
		Reading.key(reader, KeyEvent.KEYCODE_BACK);
		// Back removes the settings panel from layout (GONE) rather than only hiding it.
		assertEquals(View.GONE, settings.getVisibility());

		// the top menu's icons
		Reading.touch(reader, 0.5f, 0.3f);
		icon(reader, 0);
		started(reader, ShowChapterInfoActivity.class);
		icon(reader, 2);
		assertEquals("defaultDark", profile());
		icon(reader, 2);
		assertEquals("defaultLight", profile());
		icon(reader, 3);
		assertEquals(View.VISIBLE, settings.getVisibility());
		Reading.key(reader, KeyEvent.KEYCODE_BACK);
		icon(reader, 4);
		started(reader, AddBookmarkDialogActivity.class);
		// read aloud shows its control bar
		icon(reader, 1);
		final ViewGroup root = reader.findViewById(R.id.root_view);
		boolean bar = false;
		// The bar is a ControlPanelTTS among the root's children; any visible one passes.
		for (int i = 0; i < root.getChildCount(); ++i) {
			bar |= root.getChildAt(i) instanceof ControlPanelTTS && root.getChildAt(i).getVisibility() == View.VISIBLE;
		}
		assertTrue(bar);
	}

	/** The rows of the contents list: the chapter titles, the current one marked with "*". */
	private static String contents(Activity chapters) {
		final ListView list = chapters.findViewById(R.id.info_list);
		final StringBuilder rows = new StringBuilder();
		for (int i = 0; i < list.getChildCount(); ++i) {
			final View row = list.getChildAt(i);
			rows.append(((TextView) row.findViewById(R.id.chapter_item_text)).getText());
			// A visible marker makes a row end with "*|"; other rows end with "|".
			rows.append(row.findViewById(R.id.currentContentImageView).getVisibility() == View.VISIBLE ? "*|" : "|");
		}
		return rows.toString();
	}

	/** The contents mark the current chapter; picking a chapter shows it. */
	@Test
	public void contentsMarkTheChapterAndPickingOneShowsIt() throws Exception {
		final FBReader reader = Reading.read(Reading.epub());
		Reading.key(reader, KeyEvent.KEYCODE_MENU);
		Reading.click(reader, R.id.btn_frame_view_content);
		Activity chapters = Reading.next(reader);
		assertEquals("Chapter 1*|Chapter 2|Chapter 3|", contents(chapters));
		final ListView list = chapters.findViewById(R.id.info_list);
		// The third row is Chapter 3; picking it closes the contents screen.
		list.performItemClick(list.getChildAt(2), 2, 2);
		Reading.closed(chapters, reader);
		assertTrue(Reading.page(reader).startsWith("Chapter 3\nText of chapter 3.\n"));

		Reading.key(reader, KeyEvent.KEYCODE_MENU);
		Reading.click(reader, R.id.btn_frame_view_content);
		chapters = Reading.next(reader);
		// Opened again, the contents mark Chapter 3 as the current chapter.
		assertEquals("Chapter 1|Chapter 2|Chapter 3*|", contents(chapters));
	}

	/** Back once: the reader stays open and the given view shows as expected afterwards. */
	private static void back(FBReader reader, View view, int visibility) {
		Reading.key(reader, KeyEvent.KEYCODE_BACK);
		// Back must not leave the book while a panel is open.
		assertFalse(reader.isFinishing());
		assertEquals(visibility, view.getVisibility());
	}

	/** The names of the books the shelf's grid shows, in order. */
	private static String shelfBooks(Activity shelf) {
		final AdapterView<?> grid = shelf.findViewById(R.id.gridview);
		final StringBuilder names = new StringBuilder();
		for (int i = 0; i < grid.getAdapter().getCount(); ++i) {
			// The grid's items are cursor rows, and book_name is the name shown.
			names.append(((Cursor) grid.getAdapter().getItem(i)).getString(((Cursor) grid.getAdapter().getItem(i)).getColumnIndex("book_name"))).append('|');
		}
		return names.toString();
	}

	/**
	 * Back closes the settings, the bottom menu, the selection and the search results
	 * first, then leaves the book, which the shelf's "Recent Read" then lists first.
	 */
	@Test
	public void backClosesPanelsThenLeavesAndRecentReadFollows() throws Exception {
		final File txt = Reading.txt(), umd = Reading.umd();
		final Activity shelf = Reading.shelf(false);
		Reading.importAll(shelf);
		// The UMD book is opened first, so its tip is seen on a first reading.
		FBReader reader = Reading.open(shelf, umd);
		// the tip on the page closes when tapped, and stays closed
		assertEquals(View.VISIBLE, reader.findViewById(R.id.ButtonDragTip).getVisibility());
		Reading.tap(reader, R.id.ButtonDragTip);
		Reading.frames(reader);
		// Tapping the tip closes it.
		assertEquals(View.GONE, reader.findViewById(R.id.ButtonDragTip).getVisibility());
		Reading.key(reader, KeyEvent.KEYCODE_BACK);
		Reading.closed(reader, Reading.main);
		// the read time counts seconds
		Thread.sleep(1100);

		// Opened more than a second after the UMD book, so its recent-read time is later and it is
		// listed first at the end.
		reader = Reading.open(shelf, txt);
		// The tip stays closed for a later book too.
		assertEquals(View.GONE, reader.findViewById(R.id.ButtonDragTip).getVisibility());
		Reading.key(reader, KeyEvent.KEYCODE_MENU);
		Reading.click(reader, R.id.btn_frame_setting);
		back(reader, reader.findViewById(R.id.ReadSettingLinearLayout), View.GONE);
		Reading.key(reader, KeyEvent.KEYCODE_MENU);
		back(reader, reader.findViewById(R.id.foot_view), View.INVISIBLE);
		// A long press near the top-left corner selects a word and shows the selection menu.
		Reading.longPress(reader, 0.1f, 0.06f);
		back(reader, reader.findViewById(R.id.selection_menu), View.GONE);
		assertFalse(((ZLAndroidWidget) reader.findViewById(R.id.main_view)).isTextSelected());
		Reading.longPress(reader, 0.1f, 0.06f);
		// Search from the selection starts a search screen; closing it shows the results panel,
		// which back then hides, also clearing the results.
		Reading.tap(reader, R.id.btn_search);
		Reading.closed(Reading.next(reader), reader);
		back(reader, Reading.child(reader, ControlPanelSearchResult.class), View.GONE);
		assertFalse(((ZLTextView) ZLApplication.Instance().getCurrentView()).hasFindResults());
		Reading.key(reader, KeyEvent.KEYCODE_BACK);
		Reading.closed(reader, Reading.main);

		// the collection button picks "Recent Read"
		Reading.click(shelf, R.id.ChangeCollectionLayout);
		final Activity collections = Reading.next(shelf);
		final ListView list = collections.findViewById(R.id.LibCategoryListView);
		Steps.waitFor(() -> list.getAdapter() != null);
		for (int i = 0; i < list.getAdapter().getCount(); ++i) {
			if ("Recent Read".equals(((NativeCategoryInfo) list.getAdapter().getItem(i)).getCategoryName())) {
				// Every row named "Recent Read" is clicked; the view is null because only the
				// position is needed.
				list.performItemClick(null, i, i);
			}
		}
		Reading.closed(collections, Reading.main);
		// plain (the TXT book, read last) comes before book (the UMD book).
		assertEquals("plain|book|", shelfBooks(shelf));
	}
}
