/*
 * Drives the reader app's book shelf through its real screens under Robolectric with native
 * graphics. Each test writes files to the emulated external storage with card and imports them
 * with importBooks. It then acts as a user would, by clicking rows, menu items, buttons, dialogs
 * and keys, and checks the outcome in the grid's view holders, the database, toasts, dialogs and
 * started intents. The static helpers share one pattern. A screen started by a click is fetched
 * with started. Once that screen finishes, returnTo hands its result to the caller by hand, and
 * only then does the caller reload. Lists are laid out at a fixed size before their rows are read,
 * because rows exist only as laid-out children.
 */
package com.zalratec.laputa.client.ui.shelf;

import static com.zalratec.areader.Steps.started;
import static com.zalratec.areader.Steps.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zalratec.areader.AppStart;
import com.zalratec.areader.R;
import com.zalratec.areader.Steps;
import com.zalratec.laputa.client.adapter.lib.LibBookImportAdapter;
import com.zalratec.laputa.client.drawable.FastBitmapDrawable;
import com.zalratec.laputa.client.epub.FBReader;
import com.zalratec.laputa.client.ui.GlobalSearchActivity;
import com.zalratec.laputa.client.ui.MainScrollableTabActivity;
import com.zalratec.laputa.client.ui.library.LibBookEditActivity;
import com.zalratec.laputa.client.ui.library.LibBookImportActivity;
import com.zalratec.laputa.client.ui.library.LibBookListModeActivity;
import com.zalratec.laputa.client.ui.library.LibCategoryActivity;
import com.zalratec.laputa.client.ui.library.LibCategoryRenameActivity;
import com.zalratec.laputa.client.ui.library.LibCategorySubMenuActivity;
import com.zalratec.laputa.client.ui.library.LibScanActivity;
import com.zalratec.laputa.client.ui.library.LibSearchResultActivity;
import com.zalratec.laputa.client.ui.pdf.PdfContainerActivity;
import com.zalratec.laputa.client.viewholder.ShelfBookViewHolder;
import com.zalratec.laputa.database.DatabaseManager;
import com.zalratec.laputa.model.BookInfo;
import com.zalratec.laputa.model.NativeCategoryInfo;
import com.zalratec.laputa.model.NativeFileInfo;
import com.zalratec.laputa.util.ebook.EBookImageUtil;
import com.zalratec.laputa.util.sdcard.SDCardIO;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The shelf's jobs as a new user runs them from the app's start. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShelfLibraryTest {
	/** Passes the first-launch pages and answers the shelf page of the main screen. */
	static BookShelfActivity startShelf() throws Exception {
		// The main screen hosts the shelf as the current activity of its local activity manager.
		return shelfOf(startMain());
	}

	static Activity startMain() throws Exception {
		// The first-launch flow runs after this call, and the activity it answers is the main
		// tabbed screen.
		Steps.readAloudApp(false);
		return Steps.passFirstLaunch(true);
	}

	static BookShelfActivity shelfOf(Activity main) {
		// The cast holds only while the current tab's activity is the shelf; any other tab's
		// activity would fail the cast.
		return (BookShelfActivity) ((MainScrollableTabActivity) main).getLocalActivityManager().getCurrentActivity();
	}

	/** A file on the card; an .epub gets a small real book with the given author. */
	static File card(String path, String textOrAuthor) throws Exception {
		// Only the .epub case builds a book, always titled "T" inside. The shelf still names each
		// book by its file name, so "beta.epub" shows as "beta". Any other extension gets the text
		// itself as UTF-8 bytes.
		return Steps.card(path, path.endsWith(".epub") ? Steps.epub("T", textOrAuthor) : textOrAuthor.getBytes(StandardCharsets.UTF_8));
	}

	/** Lays the list out and clicks the row at the position, as a tap does. */
	static void clickRow(AdapterView<?> list, int position) {
		// Without a layout pass the list has no child views, and getChildAt would answer null.
		layout(list);
		// Children are indexed from the first visible row. For example, position 5 with first
		// visible position 2 is child 3.
		final View row = list.getChildAt(position - list.getFirstVisiblePosition());
		list.performItemClick(row, position, list.getItemIdAtPosition(position));
		// Runs the work the click posted, such as a started activity or a shown dialog, before the
		// caller looks for it.
		ShadowLooper.idleMainLooper();
	}

	static void longClickRow(AdapterView<?> list, int position) {
		layout(list);
		final View row = list.getChildAt(position - list.getFirstVisiblePosition());
		// Calls the registered listener directly instead of simulating a press, so the list must
		// have a long-click listener set.
		list.getOnItemLongClickListener().onItemLongClick(list, row, position, list.getItemIdAtPosition(position));
		ShadowLooper.idleMainLooper();
	}

	static void layout(View view) {
		// Idles first so adapter changes posted earlier are applied before measuring.
		ShadowLooper.idleMainLooper();
		// Fixed exact specs of 480 by 4000 pixels, so every row of these short lists is laid out
		// as a child. Helpers that read children see only rows within that height.
		view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 480, 4000);
	}

	/** Hands the finished activity's result back to its caller. */
	static void returnTo(Activity caller, Activity finished) {
		// A result is read only from an activity that has called finish; otherwise the code and
		// data would be unset.
		assertTrue(finished.isFinishing());
		// receiveResult takes the intent that started the finished activity as the request, so the
		// caller's onActivityResult gets the code it started it with.
		shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
		// The caller's reload after the result is posted work, so the looper is idled before
		// anyone reads it.
		ShadowLooper.idleMainLooper();
	}

	static int rowOf(ListView list, String name) {
		// The data comes from the import adapter in display order, so the index found is also the
		// row's position.
		final List<NativeFileInfo> rows = ((LibBookImportAdapter) list.getAdapter()).getData();
		for (int i = 0; i < rows.size(); i++) {
			if (rows.get(i).getFileName().equals(name)) {
				return i;
			}
		}
		// fail throws, so the -1 below is never returned. The helper doubles as an assertion that
		// the name is listed.
		fail(name + " not listed");
		return -1;
	}

	/** Imports the files of one card folder from the shelf's menu, as a user does. */
	static void importBooks(BookShelfActivity shelf, String folder, String... names) throws Exception {
		// The menu item starts the import screen, which opens at the card's root.
		shadowOf(shelf).clickMenuItem(R.id.menu_id_import);
		final LibBookImportActivity importer = started(shelf, LibBookImportActivity.class);
		final ListView list = (ListView) importer.findViewById(R.id.ImportListView);
		// The first click enters the folder, which replaces the rows. Each later click then marks
		// one file in that folder.
		clickRow(list, rowOf(list, folder));
		for (String name : names) {
			clickRow(list, rowOf(list, name));
		}
		// Done finishes the importer only after its import work completes, hence the wait.
		importer.findViewById(R.id.ImportDoneButton).performClick();
		waitFor(importer::isFinishing);
		// The shelf reloads its grid only when it receives the importer's result.
		returnTo(shelf, importer);
	}

	/** The titles the shelf's grid shows, in order. */
	static List<String> shelfTitles(BookShelfActivity shelf) {
		// The grid's ids are the shelf's own, so this reads whichever collection is current.
		final AdapterView<?> grid = (AdapterView<?>) shelf.findViewById(R.id.gridview);
		layout(grid);
		final List<String> titles = new ArrayList<String>();
		// Only laid-out children are read. Each child's tag is its ShelfBookViewHolder, and child
		// order is screen order.
		for (int i = 0; i < grid.getChildCount(); i++) {
			titles.add(((ShelfBookViewHolder) grid.getChildAt(i).getTag()).bookInfo.getBookName());
		}
		return titles;
	}

	/** Picks a collection through the collection button, as a user does. */
	static void pickCollection(BookShelfActivity shelf, String name) throws Exception {
		final LibCategoryActivity categories = openCategories(shelf);
		// Clicking a collection's row finishes the collections screen with that choice as its
		// result.
		final ListView list = (ListView) categories.findViewById(R.id.LibCategoryListView);
		clickRow(list, categoryRow(list, name));
		// The shelf switches collection and reloads only once this result arrives.
		returnTo(shelf, categories);
	}

	/** The collections screen, from the shelf's collection button, once its list is loaded. */
	static LibCategoryActivity openCategories(BookShelfActivity shelf) throws Exception {
		// The button starts the collections screen.
		shelf.findViewById(R.id.ChangeCollectionLayout).performClick();
		// Rows are read right away by callers, so the wait for the loaded adapter comes first.
		return loaded(started(shelf, LibCategoryActivity.class));
	}

	static LibCategoryActivity loaded(LibCategoryActivity categories) throws Exception {
		final ListView list = (ListView) categories.findViewById(R.id.LibCategoryListView);
		// The adapter is set only when loading ends, so waitFor polls until it is non-null.
		waitFor(() -> list.getAdapter() != null);
		return categories;
	}

	static int categoryRow(ListView list, String name) {
		// indexOf answers -1 for a missing name, which the assertion turns into a failure with the
		// name in its message.
		final int row = categoryNames(list).indexOf(name);
		assertTrue(name + " not listed", row >= 0);
		return row;
	}

	/** Opens the book with the title from the shelf in the reader, then leaves it with Back. */
	static void readAndLeave(BookShelfActivity shelf, String title) throws Exception {
		// The title's index in shelfTitles is also its grid position, since those titles come from
		// the children in order starting at row 0.
		clickRow(grid(shelf), shelfTitles(shelf).indexOf(title));
		final FBReader reader = started(shelf, FBReader.class);
		// Back is sent straight to the reader's onKeyDown, which closes it and returns to the
		// shelf.
		reader.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		ShadowLooper.idleMainLooper();
		// Each call pops one pending intent. The loop ends with the reader's queue empty, so no
		// stale start is seen later.
		while (shadowOf(reader).getNextStartedActivity() != null) {
			// the reader's own starts (its TTS data check), which no app answers here
		}
	}

	static AdapterView<?> grid(BookShelfActivity shelf) {
		return (AdapterView<?>) shelf.findViewById(R.id.gridview);
	}

	@Test
	public void shelfShowsCollectionCoversAndRecentRead() throws Exception {
		// Every test starts from a fresh app through the first-launch pages, so the shelf begins
		// empty.
		final BookShelfActivity shelf = startShelf();
		final File alpha = card("Books/alpha.txt", "Alpha text");
		card("Books/beta.epub", "Ann Author");
		card("Books/gamma.txt", "Gamma text");
		// All three are imported in one pass.
		importBooks(shelf, "Books", "alpha.txt", "beta.epub", "gamma.txt");
		// After an import the shelf is on the "All" collection.
		assertEquals("All", ((TextView) shelf.findViewById(R.id.CurrentCollectionNameTextView)).getText().toString());
		final List<String> titles = shelfTitles(shelf);
		assertEquals(3, titles.size());
		// containsAll checks membership only; the grid's order is not asserted here.
		assertTrue(titles.containsAll(Arrays.asList("alpha", "beta", "gamma")));
		// no cover: the default cover labelled with the book's type, and the title over it
		final ShelfBookViewHolder holder = (ShelfBookViewHolder) grid(shelf).getChildAt(titles.indexOf("alpha")).getTag();
		assertEquals(View.VISIBLE, holder.title.getVisibility());
		// assertSame, not assertEquals: the holder shows the very drawable cached under the file's
		// path. A second lookup with the same path answers that same object.
		assertSame(EBookImageUtil.getCachedDefaultCover(alpha.getPath(), null), holder.cover.getDrawable());

		// The two reads are spaced by more than one second because the stored read time keeps only
		// whole seconds. Closer reads could tie.
		readAndLeave(shelf, "gamma");
		Thread.sleep(1100);
		readAndLeave(shelf, "alpha");
		// "Recent Read" shows books ordered by their latest read time.
		pickCollection(shelf, "Recent Read");
		assertEquals("Recent Read", ((TextView) shelf.findViewById(R.id.CurrentCollectionNameTextView)).getText().toString());
		// alpha was read last, so it comes first; beta was never read and is absent.
		assertEquals(Arrays.asList("alpha", "gamma"), shelfTitles(shelf));
		// the time sorts as text, so it is stored with the year and a 24-hour clock
		assertTrue(DatabaseManager.getInstance(shelf).queryBooksOrderByLatestTime().get(0).getLatestReadTime()
				.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
	}

	@Test
	public void tappingABookOpensItOrOffersToRemoveIt() throws Exception {
		final BookShelfActivity shelf = startShelf();
		// One name per kind of book the shelf opens, plus one file that is deleted before it is
		// tapped.
		final String[] names = {"a.txt", "b.umd", "c.chm", "d.epub", "e.pdf", "gone.txt"};
		for (String name : names) {
			// All files are non-epub, so each holds the bytes of "x".
			card("Books/" + name, "x");
		}
		// All six are imported while every file still exists.
		importBooks(shelf, "Books", names);
		for (String name : names) {
			// The same path card wrote, under the emulated external storage.
			final File file = new File(Environment.getExternalStorageDirectory(), "Books/" + name);
			if (name.equals("gone.txt")) {
				// Only the missing book's file is deleted, just before its own tap.
				assertTrue(file.delete());
			}
			// The title is the name without its extension; for example, "d.epub" shows as "d".
			clickRow(grid(shelf), shelfTitles(shelf).indexOf(name.substring(0, name.indexOf('.'))));
			final Intent intent = shadowOf(shelf).getNextStartedActivity();
			if (name.equals("gone.txt")) {
				// A missing file starts nothing and shows the not-found dialog instead.
				assertEquals(null, intent);
				final ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
				assertEquals(shelf.getString(R.string.dlg_title_book_not_found), dialog.getTitle());
				// The first item answers the dialog; after it the book is gone from the grid, as
				// checked below.
				dialog.clickOnItem(0);
			} else if (name.endsWith(".pdf")) {
				// A PDF goes to the PDF screen with a file Uri. Every other kind goes to FBReader,
				// and only the path of its data is compared.
				assertEquals(PdfContainerActivity.class.getName(), intent.getComponent().getClassName());
				assertEquals(Uri.fromFile(file), intent.getData());
			} else {
				assertEquals(FBReader.class.getName(), intent.getComponent().getClassName());
				assertEquals(file.getPath(), intent.getData().getPath());
			}
		}
		// Five of the six remain; only the deleted file's book left the shelf.
		assertEquals(5, shelfTitles(shelf).size());
		assertFalse(shelfTitles(shelf).contains("gone"));
	}

	@Test
	public void longPressReadsTheBookOrTakesAPickedCover() throws Exception {
		// The single book is the grid's only child, at position 0.
		final BookShelfActivity shelf = startShelf();
		card("Books/pictured.txt", "x");
		importBooks(shelf, "Books", "pictured.txt");
		final View row = grid(shelf).getChildAt(0);
		// consumed, so the tap that ends the press does not open the book as well
		assertTrue(grid(shelf).getOnItemLongClickListener().onItemLongClick(grid(shelf), row, 0, 0));
		ShadowLooper.idleMainLooper();
		// The first item of the long-press dialog opens the book in the reader.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals(FBReader.class.getName(), shadowOf(shelf).getNextStartedActivity().getComponent().getClassName());

		// The second long press goes through the helper, which also lays the grid out first.
		longClickRow(grid(shelf), 0);
		// The second item asks for a picture through a chooser.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		final Intent chooser = shadowOf(shelf).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps the real request, which asks for any image type.
		assertEquals("image/*", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
		final Bitmap picture = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
		picture.eraseColor(Color.RED);
		// The picked picture comes back as a Bitmap in the "data" extra, answered to the chooser
		// intent.
		shadowOf(shelf).receiveResult(chooser, Activity.RESULT_OK, new Intent().putExtra("data", picture));
		ReflectionHelpers.callInstanceMethod(shelf, "onResume"); // back from the picker
		// The cover is saved under a path derived from the book's name.
		assertTrue(new File(SDCardIO.getNativeBookCoverImagePath("pictured")).isFile());
		layout(grid(shelf));
		final ShelfBookViewHolder holder = (ShelfBookViewHolder) grid(shelf).getChildAt(0).getTag();
		// Once a cover exists, the title over the default cover is hidden.
		assertEquals(View.GONE, holder.title.getVisibility());
		final Bitmap shown = ((FastBitmapDrawable) holder.cover.getDrawable()).getBitmap();
		// The centre pixel is red, so the shown bitmap comes from the picked picture.
		assertEquals(Color.RED, shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2));
	}

	@Test
	public void collectionButtonPicksTheShelfsCollection() throws Exception {
		final BookShelfActivity shelf = startShelf();
		card("Books/plain.txt", "x");
		card("Books/paper.pdf", "x");
		// One plain text book and one PDF go into "All".
		importBooks(shelf, "Books", "plain.txt", "paper.pdf");
		assertEquals(2, shelfTitles(shelf).size());
		// The "PDF" collection holds only the PDF book.
		pickCollection(shelf, "PDF");
		assertEquals("PDF", ((TextView) shelf.findViewById(R.id.CurrentCollectionNameTextView)).getText().toString());
		assertEquals(Arrays.asList("paper"), shelfTitles(shelf));
	}

	/** Types a name into the add box and presses Add; answers the toast shown, if any. */
	static String addCollection(LibCategoryActivity categories, String name) {
		// Reset first, so the latest toast can only come from this click; the helper answers null
		// when none is shown.
		ShadowToast.reset();
		((EditText) categories.findViewById(R.id.LibCategoryAddName)).setText(name);
		// The Add button checks the name and either shows a toast or adds the collection.
		categories.findViewById(R.id.LibCategory_addButton).performClick();
		// Idles so the toast and any posted list update happen before the toast is read.
		ShadowLooper.idleMainLooper();
		return ShadowToast.getTextOfLatestToast();
	}

	/** Long-presses the collection's row (consumed) and answers its sub-menu. */
	static LibCategorySubMenuActivity subMenu(LibCategoryActivity categories, String name) {
		final ListView list = (ListView) categories.findViewById(R.id.LibCategoryListView);
		// The row is read before layout; the same index is used as the child index, since layout
		// starts at row 0.
		final int row = categoryRow(list, name);
		layout(list);
		// The row index is passed as both position and id. The listener must return true, that is,
		// consume the press.
		assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(row), row, row));
		return started(categories, LibCategorySubMenuActivity.class);
	}

	@Test
	public void addRenameAndDeleteCollections() throws Exception {
		final BookShelfActivity shelf = startShelf();
		LibCategoryActivity categories = openCategories(shelf);
		// "All" gets a sub-menu like any other collection.
		final LibCategorySubMenuActivity all = subMenu(categories, "All");
		// Every one of the three actions is disabled for "All".
		for (int id : new int[] {R.id.RenameView, R.id.EditView, R.id.DeleteView}) {
			assertFalse(all.findViewById(id).isEnabled()); // "All" can't be renamed, edited or deleted
		}
		all.findViewById(R.id.CancelAreaImageView).performClick();
		assertTrue(all.isFinishing()); // the area around the menu closes it
		// Tapping the add container reveals the name input.
		categories.findViewById(R.id.RelativeLayoutAddCatContainer).performClick();
		assertEquals(View.VISIBLE, categories.findViewById(R.id.RelativeLayoutAddCatInputContainer).getVisibility());
		// A blank name counts as empty. A name with "^" is refused for its characters, and an
		// existing name, "All", is refused as a duplicate.
		assertEquals(shelf.getString(R.string.toast_empty_input), addCollection(categories, "  "));
		assertEquals(shelf.getString(R.string.toast_invalid_chars), addCollection(categories, "a^b"));
		assertEquals(shelf.getString(R.string.toas_exist_item), addCollection(categories, "All"));
		// A valid new name shows no toast at all.
		assertEquals(null, addCollection(categories, "Novels"));
		final ListView list = (ListView) categories.findViewById(R.id.LibCategoryListView);
		// The list reloads on its own, and the new collection appears as the last row.
		waitFor(() -> list.getAdapter().getCount() > 0 && ((NativeCategoryInfo) list.getAdapter().getItem(list.getAdapter().getCount() - 1)).getCategoryName().equals("Novels"));
		clickRow(list, categoryRow(list, "Novels"));
		// The row click finished the screen, so its result makes "Novels" the shelf's collection.
		returnTo(shelf, categories);
		assertEquals("Novels", ((TextView) shelf.findViewById(R.id.CurrentCollectionNameTextView)).getText().toString());

		// renaming the shelf's collection: the shelf follows the new name
		final LibCategoryActivity renaming = openCategories(shelf);
		// A user collection's sub-menu has Rename enabled.
		LibCategorySubMenuActivity menu = subMenu(renaming, "Novels");
		assertTrue(menu.findViewById(R.id.RenameView).isEnabled());
		menu.findViewById(R.id.RenameView).performClick();
		// Rename starts from the sub-menu, not from the collections screen.
		final LibCategoryRenameActivity rename = started(menu, LibCategoryRenameActivity.class);
		((EditText) rename.findViewById(R.id.EditText01)).setText("All");
		// Renaming to an existing name is refused with the duplicate toast.
		rename.findViewById(R.id.RenameOKButton).performClick();
		assertEquals(shelf.getString(R.string.toas_exist_item), ShadowToast.getTextOfLatestToast());
		((EditText) rename.findViewById(R.id.EditText01)).setText("Stories");
		rename.findViewById(R.id.RenameOKButton).performClick();
		// A new name is accepted, and the rename screen finishes.
		assertTrue(rename.isFinishing());
		// The sub-menu's result goes back to the collections screen, which then reloads.
		returnTo(renaming, menu);
		waitFor(() -> categoryNames(list(renaming)).contains("Stories"));
		// Back on the collections screen finishes it, and returning it tells the shelf the renamed
		// name.
		renaming.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		returnTo(shelf, renaming);
		assertEquals("Stories", ((TextView) shelf.findViewById(R.id.CurrentCollectionNameTextView)).getText().toString());

		// deleting it: confirmed, the collection is gone and the selection falls back to "All"
		final LibCategoryActivity again = openCategories(shelf);
		menu = subMenu(again, "Stories");
		// Delete asks for confirmation in a dialog.
		menu.findViewById(R.id.DeleteView).performClick();
		// The positive button confirms the delete.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// The sub-menu's result makes the collections screen reload without the deleted one.
		returnTo(again, menu);
		waitFor(() -> !categoryNames(list(again)).contains("Stories"));
		again.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		returnTo(shelf, again);
		// With its collection gone, the shelf falls back to "All".
		assertEquals("All", ((TextView) shelf.findViewById(R.id.CurrentCollectionNameTextView)).getText().toString());
	}

	static ListView list(LibCategoryActivity categories) {
		return (ListView) categories.findViewById(R.id.LibCategoryListView);
	}

	/**
	 * Names are read from the adapter, not from laid-out rows, so rows beyond the screen are
	 * included.
	 */
	static List<String> categoryNames(ListView list) {
		final List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			names.add(((NativeCategoryInfo) list.getAdapter().getItem(i)).getCategoryName());
		}
		return names;
	}

	@Test
	public void editACollectionsBooks() throws Exception {
		final BookShelfActivity shelf = startShelf();
		card("Books/one.txt", "x");
		card("Books/two.txt", "x");
		importBooks(shelf, "Books", "one.txt", "two.txt");
		final LibCategoryActivity categories = openCategories(shelf);
		// The toast answer is not needed here; the wait below checks the outcome.
		addCollection(categories, "Mine");
		waitFor(() -> categoryNames(list(categories)).contains("Mine"));
		// Back leaves the collections screen without picking, and the shelf stays on "All".
		categories.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		returnTo(shelf, categories);

		// the shelf's Edit menu on "All": mark both, move them to "Mine"
		shadowOf(shelf).clickMenuItem(R.id.menu_id_edit);
		LibBookEditActivity edit = started(shelf, LibBookEditActivity.class);
		ListView books = (ListView) edit.findViewById(R.id.LibraryListView);
		// Move stays disabled until at least one book is marked.
		assertFalse(edit.findViewById(R.id.EditMoveButton).isEnabled());
		// Each row click toggles a mark; both books are marked.
		clickRow(books, 0);
		clickRow(books, 1);
		edit.findViewById(R.id.EditMoveButton).performClick();
		// Move opens the collections screen as a picker, once its list is loaded.
		final LibCategoryActivity target = loaded(started(edit, LibCategoryActivity.class));
		// "All" is not offered as a move target.
		assertFalse(categoryNames(list(target)).contains("All"));
		clickRow(list(target), categoryRow(list(target), "Mine"));
		// The picker's result carries the chosen collection back to the edit screen, which moves
		// the marked books.
		returnTo(edit, target);
		// Cancel closes the edit screen.
		edit.findViewById(R.id.EditCancelButton).performClick();
		// Picking "Mine" also reloads the shelf, which now shows both moved books.
		pickCollection(shelf, "Mine");
		assertEquals(2, shelfTitles(shelf).size());

		// the collection's sub-menu: edit, mark one, delete it from "Mine" only
		final LibCategoryActivity mine = openCategories(shelf);
		final LibCategorySubMenuActivity menu = subMenu(mine, "Mine");
		// The sub-menu's Edit opens the edit screen on that collection's books.
		menu.findViewById(R.id.EditView).performClick();
		edit = started(menu, LibBookEditActivity.class);
		books = (ListView) edit.findViewById(R.id.LibraryListView);
		// The book name of row 0 is kept, to check later that it left "Mine".
		final String gone = ((BookInfo) books.getAdapter().getItem(0)).getBookName();
		clickRow(books, 0);
		// Delete asks for confirmation first.
		edit.findViewById(R.id.EditDeleteButton).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// The edit list drops to the one unmarked book.
		assertEquals(1, books.getAdapter().getCount());
		edit.findViewById(R.id.EditCancelButton).performClick();
		pickCollection(shelf, "Mine");
		assertEquals(1, shelfTitles(shelf).size());
		assertFalse(shelfTitles(shelf).contains(gone));
		// Both books remain in "All": deleting inside a collection only takes the book out of it.
		pickCollection(shelf, "All");
		assertEquals(2, shelfTitles(shelf).size());
	}

	static List<String> listTitles(Activity activity) {
		// The id LibraryListView is shared by the list-mode, search-results and edit screens, so
		// any of them can be read.
		final ListAdapter adapter = ((ListView) activity.findViewById(R.id.LibraryListView)).getAdapter();
		final List<String> titles = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			titles.add(((BookInfo) adapter.getItem(i)).getBookName());
		}
		return titles;
	}

	@Test
	public void listModeSortsAndGoesBackToTheGrid() throws Exception {
		BookShelfActivity shelf = startShelf();
		card("Books/zeta.txt", "x");
		card("Books/alpha.txt", "x");
		// Separate imports fix the order, zeta first and then alpha.
		importBooks(shelf, "Books", "zeta.txt");
		importBooks(shelf, "Books", "alpha.txt");
		// Switching to list mode finishes the shelf and starts the list screen.
		shelf.findViewById(R.id.ButtonChangeToListMode).performClick();
		assertTrue(shelf.isFinishing());
		LibBookListModeActivity list = started(shelf, LibBookListModeActivity.class);
		shadowOf(list).clickMenuItem(R.id.menu_id_sort_by_time);
		// Sort by time lists them in import order; sort by letter lists them alphabetically.
		assertEquals(Arrays.asList("zeta", "alpha"), listTitles(list));
		shadowOf(list).clickMenuItem(R.id.menu_id_sort_by_aplha);
		assertEquals(Arrays.asList("alpha", "zeta"), listTitles(list));
		list.findViewById(R.id.LibraryChangeToGridModeButton).performClick();
		// The grid button leaves list mode. The activity that follow returns is treated as the
		// main screen, and the shelf is read from it.
		shelf = shelfOf(AppStart.follow(list));
		// Both books are back on the grid.
		assertEquals(2, shelfTitles(shelf).size());

		readAndLeave(shelf, "zeta");
		// Only the book just read is in "Recent Read".
		pickCollection(shelf, "Recent Read");
		shelf.findViewById(R.id.ButtonChangeToListMode).performClick();
		list = started(shelf, LibBookListModeActivity.class);
		// List mode shows the shelf's current collection, not "All".
		assertEquals(Arrays.asList("zeta"), listTitles(list));
		list.findViewById(R.id.LibraryChangeToGridModeButton).performClick();
		shelf = shelfOf(AppStart.follow(list));
		// Back in grid mode, the shelf keeps "Recent Read".
		assertEquals("Recent Read", ((TextView) shelf.findViewById(R.id.CurrentCollectionNameTextView)).getText().toString());
	}

	/** The import screen from the shelf's menu, showing the card's root. */
	static LibBookImportActivity openImport(BookShelfActivity shelf) {
		shadowOf(shelf).clickMenuItem(R.id.menu_id_import);
		return started(shelf, LibBookImportActivity.class);
	}

	static View importRow(ListView list, String name) {
		// Lays out first. The data index is then used as the child index, which holds while all
		// rows fit from row 0.
		layout(list);
		return list.getChildAt(rowOf(list, name));
	}

	@Test
	public void importByBrowsingTheCardsFolders() throws Exception {
		BookShelfActivity shelf = startShelf();
		// Besides the books, a .doc file and a subfolder, and one name with "?".
		for (String name : new String[] {"a.txt", "b.pdf", "what?.txt", "notes.doc", "Sub/deep.txt"}) {
			card("Books/" + name, "x");
		}
		final File books = new File(Environment.getExternalStorageDirectory(), "Books");
		LibBookImportActivity importer = openImport(shelf);
		final TextView path = (TextView) importer.findViewById(R.id.FilePathTextView);
		// The path label starts at the card's root.
		assertEquals(Environment.getExternalStorageDirectory().getPath(), path.getText().toString());
		ListView list = (ListView) importer.findViewById(R.id.ImportListView);
		clickRow(list, rowOf(list, "Books"));
		// Entering a folder updates the path label.
		assertEquals(books.getPath(), path.getText().toString());
		assertEquals(4, list.getAdapter().getCount()); // Sub, a.txt, b.pdf, what?.txt: no .doc
		clickRow(list, rowOf(list, "Sub"));
		// Only deep.txt is inside Sub.
		assertEquals(1, list.getAdapter().getCount());
		// The answer is unused; rowOf itself fails if the name is missing.
		rowOf(list, "deep.txt");
		// The Back button goes up one folder.
		importer.findViewById(R.id.ImportBackButton).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(books.getPath(), path.getText().toString());

		clickRow(list, rowOf(list, "a.txt"));
		// A tap marks the file's check box.
		assertTrue(((CheckBox) importRow(list, "a.txt").findViewById(R.id.onShelfCheckBox)).isChecked());
		importer.findViewById(R.id.ImportSelectNoneButton).performClick();
		// Select none clears every mark.
		assertFalse(((CheckBox) importRow(list, "a.txt").findViewById(R.id.onShelfCheckBox)).isChecked());
		importer.findViewById(R.id.ImportSelectAllButton).performClick();
		// Select all marks every file row.
		for (String name : new String[] {"a.txt", "b.pdf", "what?.txt"}) {
			assertTrue(((CheckBox) importRow(list, name).findViewById(R.id.onShelfCheckBox)).isChecked());
		}
		// Folder rows have no check box, so select all does not mark them.
		assertEquals(View.GONE, importRow(list, "Sub").findViewById(R.id.onShelfCheckBox).getVisibility());
		// Reset so the toast read below comes from Done.
		ShadowToast.reset();
		importer.findViewById(R.id.ImportDoneButton).performClick();
		final LibBookImportActivity done = importer;
		waitFor(done::isFinishing);
		// The toast is the count of refused files followed by the message. Here the count is 1,
		// for "what?.txt", whose name is refused.
		assertEquals("1" + shelf.getString(R.string.toast_import_book_failed_for_illegal_file_name), ShadowToast.getTextOfLatestToast());
		returnTo(shelf, importer);
		// Only a.txt and b.pdf became books; the set ignores order.
		assertEquals(new HashSet<String>(Arrays.asList("a", "b")), new HashSet<String>(shelfTitles(shelf)));
		pickCollection(shelf, "PDF");
		assertEquals(Arrays.asList("b"), shelfTitles(shelf));

		// again: the imported ones show as such, the refused one can be marked; Back at the root leaves
		importer = openImport(shelf);
		list = (ListView) importer.findViewById(R.id.ImportListView);
		clickRow(list, rowOf(list, "Books"));
		// An imported file shows its tip and no check box.
		assertEquals(View.VISIBLE, importRow(list, "a.txt").findViewById(R.id.FileTipTextView).getVisibility());
		assertEquals(View.GONE, importRow(list, "a.txt").findViewById(R.id.onShelfCheckBox).getVisibility());
		// The refused file still has a check box and can be marked again.
		assertEquals(View.VISIBLE, importRow(list, "what?.txt").findViewById(R.id.onShelfCheckBox).getVisibility());
		importer.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// The first Back goes up from Books to the root and keeps the screen.
		assertFalse(importer.isFinishing());
		importer.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// A second Back at the root finishes the screen.
		assertTrue(importer.isFinishing());
	}

	@Test
	public void scanTheWholeCardAndImportTheMarked() throws Exception {
		final BookShelfActivity shelf = startShelf();
		// Files at the card's root and two levels down, plus a .doc that the scan skips.
		for (String name : new String[] {"top.txt", "Deep/er/inner.umd", "Deep/paper.pdf", "Deep/notes.doc"}) {
			card(name, "x");
		}
		final LibCategoryActivity categories = openCategories(shelf);
		// The scan starts from the collections screen's scan button.
		categories.findViewById(R.id.LiCategoryScanButton).performClick();
		final LibScanActivity scan = started(categories, LibScanActivity.class);
		final ListView list = (ListView) scan.findViewById(R.id.ScanListView);
		// The scan shows a dialog while it runs; the wait ends when that dialog is closed.
		waitFor(() -> !ShadowAlertDialog.getLatestDialog().isShowing());
		// Three rows: top.txt, inner.umd and paper.pdf.
		assertEquals(3, list.getAdapter().getCount());
		clickRow(list, rowOf(list, "inner.umd"));
		clickRow(list, rowOf(list, "paper.pdf"));
		clickRow(list, rowOf(list, "top.txt"));
		// The second tap clears top.txt's mark, so it is not imported.
		clickRow(list, rowOf(list, "top.txt"));
		scan.findViewById(R.id.ScanDoneButton).performClick();
		waitFor(scan::isFinishing);
		categories.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Leaving the collections screen makes the shelf reload with the scanned books.
		returnTo(shelf, categories);
		// Only the two still-marked files were imported.
		assertEquals(new HashSet<String>(Arrays.asList("inner", "paper")), new HashSet<String>(shelfTitles(shelf)));
		pickCollection(shelf, "PDF");
		assertEquals(Arrays.asList("paper"), shelfTitles(shelf));
	}

	@Test
	public void scanningAgainSkipsTheBooksAlreadyImported() throws Exception {
		final BookShelfActivity shelf = startShelf();
		card("Books/old.txt", "x");
		card("Books/new.txt", "x");
		// Only old.txt is imported before the scan.
		importBooks(shelf, "Books", "old.txt");
		final LibCategoryActivity categories = openCategories(shelf);
		categories.findViewById(R.id.LiCategoryScanButton).performClick();
		final LibScanActivity scan = started(categories, LibScanActivity.class);
		waitFor(() -> !ShadowAlertDialog.getLatestDialog().isShowing());
		final ListView list = (ListView) scan.findViewById(R.id.ScanListView);
		// An already imported file shows its tip in the scan list.
		assertEquals(View.VISIBLE, importRow(list, "old.txt").findViewById(R.id.FileTipTextView).getVisibility());
		// Scan all marks every row, including the imported one.
		scan.findViewById(R.id.ScanAllButton).performClick();
		scan.findViewById(R.id.ScanDoneButton).performClick();
		waitFor(scan::isFinishing);
		categories.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		returnTo(shelf, categories);
		// old appears once: marking an already imported file does not import it twice. The titles
		// are sorted because the grid order is not checked.
		assertEquals(Arrays.asList("new", "old"), sorted(shelfTitles(shelf)));
	}

	static List<String> sorted(List<String> list) {
		// Sorts the given list in place and returns that same list.
		Collections.sort(list);
		return list;
	}

	@Test
	public void searchFromTheShelfsMenu() throws Exception {
		final BookShelfActivity shelf = startShelf();
		card("Books/herbal.txt", "x");
		card("Books/dune.epub", "Frank Herbert");
		card("Books/other.txt", "x");
		importBooks(shelf, "Books", "herbal.txt", "dune.epub", "other.txt");
		// The menu item raises the search box; the query the box would send is built here instead.
		shadowOf(shelf).clickMenuItem(R.id.menu_id_search);
		// the system's search box answers with ACTION_SEARCH to the app's default searchable
		final Bundle meta = shelf.getPackageManager().getApplicationInfo(shelf.getPackageName(), PackageManager.GET_META_DATA).metaData;
		final Intent query = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "herb")
				.setClassName(shelf, meta.getString("android.app.default_searchable"));
		// setup runs the whole lifecycle, so the search starts at once.
		final GlobalSearchActivity search = Robolectric.buildActivity(GlobalSearchActivity.class, query).setup().get();
		// The search activity finishes after handing its results to the result screen.
		waitFor(search::isFinishing);
		final LibSearchResultActivity results = started(search, LibSearchResultActivity.class);
		// The result list gets its adapter only after the search ends.
		waitFor(() -> ((ListView) results.findViewById(R.id.LibraryListView)).getAdapter() != null);
		// "herb" matches herbal by title and dune by its author, Frank Herbert; other matches
		// neither.
		assertEquals(new HashSet<String>(Arrays.asList("herbal", "dune")), new HashSet<String>(listTitles(results)));
		final ListView list = (ListView) results.findViewById(R.id.LibraryListView);
		final int dune = listTitles(results).indexOf("dune");
		// The row index comes from the titles in adapter order.
		clickRow(list, dune);
		final Intent read = shadowOf(results).getNextStartedActivity();
		assertEquals(FBReader.class.getName(), read.getComponent().getClassName());
		// A result opens the matching file in the reader.
		assertEquals(new File(Environment.getExternalStorageDirectory(), "Books/dune.epub").getPath(), read.getData().getPath());
		// no match: the empty view, no list
		query.putExtra(SearchManager.QUERY, "nothing");
		final GlobalSearchActivity none = Robolectric.buildActivity(GlobalSearchActivity.class, query).setup().get();
		waitFor(none::isFinishing);
		final LibSearchResultActivity empty = started(none, LibSearchResultActivity.class);
		final View emptyView = empty.findViewById(R.id.empty_view);
		// With no match, the empty view is set on the list, and no adapter is set at all.
		waitFor(() -> ((ListView) empty.findViewById(R.id.LibraryListView)).getEmptyView() == emptyView);
		assertEquals(null, ((ListView) empty.findViewById(R.id.LibraryListView)).getAdapter());
		assertEquals(View.VISIBLE, emptyView.getVisibility());
	}

	@Test
	public void backOnTheShelfAsksBeforeLeaving() throws Exception {
		final Activity main = startMain();
		final BookShelfActivity shelf = shelfOf(main);
		// A full press, down and then up, reaches the main screen, which hosts the shelf.
		for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
			main.dispatchKeyEvent(new KeyEvent(action, KeyEvent.KEYCODE_BACK));
		}
		ShadowLooper.idleMainLooper();
		final AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		// Back asks before leaving.
		assertEquals(shelf.getString(R.string.dlg_msg_exit_app), shadowOf(ask).getMessage());
		assertFalse(shelf.isFinishing());
		// The negative button keeps the app open.
		ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(shelf.isFinishing());
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// The positive button on the latest dialog finishes the shelf.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(shelf.isFinishing());
	}

	@Test
	public void bookInfoEditsTitleAuthorAndCover() throws Exception {
		final BookShelfActivity shelf = startShelf();
		card("Books/dune.epub", "Frank Herbert");
		importBooks(shelf, "Books", "dune.epub");
		final File file = new File(Environment.getExternalStorageDirectory(), "Books/dune.epub");
		// The book is looked up by its file path, the key the import stored.
		final BookInfo book = DatabaseManager.getInstance(shelf).queryBookByBookDirPath(file.getPath());
		// The info screen gets the book through the CURRENT_BOOK extra.
		final BookinfoActivity info = Robolectric.buildActivity(BookinfoActivity.class,
				new Intent(shelf, BookinfoActivity.class).putExtra(BookShelfActivity.CURRENT_BOOK, book)).setup().get();
		final EditText title = (EditText) info.findViewById(R.id.DialogBookTitleEditText);
		final EditText author = (EditText) info.findViewById(R.id.DialogBookAuthorEditText);
		// The title comes from the file name, and the author from the epub.
		assertEquals("dune", title.getText().toString());
		assertEquals("Frank Herbert", author.getText().toString());
		// Changing the cover starts a chooser, as on the shelf.
		info.findViewById(R.id.DialogChangeBookCoverTextView).performClick();
		final Intent chooser = shadowOf(info).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		final Bitmap picture = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
		picture.eraseColor(Color.BLUE);
		shadowOf(info).receiveResult(chooser, Activity.RESULT_OK, new Intent().putExtra("data", picture));
		// The picked picture is saved at the book's cover path.
		assertTrue(new File(book.getBookCoverPath()).isFile());

		title.setText("Sands");
		author.setText("F. Herbert");
		// Back saves the edits, finishes the screen and returns the updated book under
		// BOOK_AFTER_UPDATED.
		info.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(info.isFinishing());
		final BookInfo updated = (BookInfo) shadowOf(info).getResultIntent().getSerializableExtra(BookShelfActivity.BOOK_AFTER_UPDATED);
		assertEquals("Sands", updated.getBookName());
		assertEquals("F. Herbert", updated.getBookAuthorName());
		// The file on the card is renamed to the new title and keeps its extension.
		final File renamed = new File(Environment.getExternalStorageDirectory(), "Books/Sands.epub");
		assertEquals(renamed.getPath(), updated.getBookDirPath());
		assertTrue(renamed.isFile() && !file.exists());
		// The cover path follows the new name.
		assertEquals(SDCardIO.getNativeBookCoverImagePath("Sands"), updated.getBookCoverPath());
		assertTrue(new File(updated.getBookCoverPath()).isFile());

		// a book of another kind keeps its extension
		final File txt = card("Books/tale.txt", "Once upon a time.");
		importBooks(shelf, "Books", "tale.txt");
		final BookinfoActivity txtInfo = Robolectric.buildActivity(BookinfoActivity.class, new Intent(shelf, BookinfoActivity.class)
				.putExtra(BookShelfActivity.CURRENT_BOOK, DatabaseManager.getInstance(shelf).queryBookByBookDirPath(txt.getPath()))).setup().get();
		((EditText) txtInfo.findViewById(R.id.DialogBookTitleEditText)).setText("Tale");
		txtInfo.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		final File renamedTxt = new File(Environment.getExternalStorageDirectory(), "Books/Tale.txt");
		// A .txt book also keeps its own extension after the rename.
		assertEquals(renamedTxt.getPath(), ((BookInfo) shadowOf(txtInfo).getResultIntent().getSerializableExtra(BookShelfActivity.BOOK_AFTER_UPDATED)).getBookDirPath());
		assertTrue(renamedTxt.isFile() && !txt.exists());
	}

	@Test
	public void sortScreenKeepsTheDraggedOrder() throws Exception {
		final BookShelfActivity shelf = startShelf();
		// One import per book, so they are imported in the order a, b, c.
		for (String name : new String[] {"a.txt", "b.txt", "c.txt"}) {
			card("Books/" + name, "x");
			importBooks(shelf, "Books", name);
		}
		BookSortActivity sort = Robolectric.buildActivity(BookSortActivity.class).setup().get();
		// The sort screen lists the newest import first.
		assertEquals(Arrays.asList("c", "b", "a"), sortTitles(sort));
		final ListView list = sort.getListView();
		layout(list);
		// The drag starts on row 0's icon.
		final View from = list.getChildAt(0).findViewById(R.id.icon);
		// The icon's centre in list coordinates: the row's offset plus the icon's offset plus half
		// its size.
		final float x = list.getChildAt(0).getLeft() + from.getLeft() + from.getWidth() / 2f;
		final float y = list.getChildAt(0).getTop() + from.getTop() + from.getHeight() / 2f;
		// The drop point is the vertical centre of the third row.
		final float to = list.getChildAt(2).getTop() + list.getChildAt(2).getHeight() / 2f;
		// Down, move and up, at times 0, 10 and 20, drag row 0 onto row 2.
		list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, x, to, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, x, to, 0));
		// c moved to the last place, and the others moved up.
		assertEquals(Arrays.asList("b", "a", "c"), sortTitles(sort));
		// a row let go over its own place stays there
		final float middle = list.getChildAt(1).getTop() + from.getTop() + from.getHeight() / 2f;
		list.dispatchTouchEvent(MotionEvent.obtain(0, 30, MotionEvent.ACTION_DOWN, x, middle, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(0, 40, MotionEvent.ACTION_UP, x, middle, 0));
		assertEquals(Arrays.asList("b", "a", "c"), sortTitles(sort));
		sort.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		final BookSortActivity saving = sort;
		// Back saves the order and finishes the screen; the wait lets the save end.
		waitFor(saving::isFinishing);
		sort = Robolectric.buildActivity(BookSortActivity.class).setup().get();
		// A new sort screen reads back the saved order.
		assertEquals(Arrays.asList("b", "a", "c"), sortTitles(sort));
	}

	static List<String> sortTitles(BookSortActivity sort) {
		final ListView list = sort.getListView();
		layout(list);
		final List<String> titles = new ArrayList<String>();
		// Titles come from each laid-out row's first text line, in screen order.
		for (int i = 0; i < list.getChildCount(); i++) {
			titles.add(((TextView) list.getChildAt(i).findViewById(R.id.line1)).getText().toString());
		}
		return titles;
	}

	@Test
	public void deletingFromAllTakesTheBookOutOfEveryCollection() throws Exception {
		final BookShelfActivity shelf = startShelf();
		card("Books/keep.txt", "x");
		card("Books/drop.pdf", "x");
		importBooks(shelf, "Books", "keep.txt", "drop.pdf");
		shadowOf(shelf).clickMenuItem(R.id.menu_id_edit);
		final LibBookEditActivity edit = started(shelf, LibBookEditActivity.class);
		final ListView books = (ListView) edit.findViewById(R.id.LibraryListView);
		// Marks the PDF book by its title's row.
		clickRow(books, listTitles(edit).indexOf("drop"));
		edit.findViewById(R.id.EditDeleteButton).performClick();
		// The positive button confirms the delete.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		edit.findViewById(R.id.EditCancelButton).performClick();
		// onResume is called by reflection, so the shelf reloads its grid.
		ReflectionHelpers.callInstanceMethod(shelf, "onResume");
		assertEquals(Arrays.asList("keep"), shelfTitles(shelf));
		pickCollection(shelf, "PDF");
		// The deleted PDF left the "PDF" collection as well, leaving it empty.
		assertEquals(0, shelfTitles(shelf).size());
		// The database no longer has the book by that name.
		assertEquals(null, DatabaseManager.getInstance(shelf).queryBookByBookName("drop"));
	}
}
