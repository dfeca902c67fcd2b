/*
 * Walks a simulated device through the app as a user would. shelf() starts the app and passes
 * first launch, importAll imports every book on the card, open taps one book on the shelf, and
 * next builds the activity that tap started. Activities built by next are kept in controllers, so
 * that closed can later pause, stop and destroy them; cover then brings the activity below back to
 * the front. Touch, key and tap helpers dispatch events and step the main looper. frames, show and
 * page draw the screen, so the reader lays out and reports its text. Shared state lives in statics
 * set by shelf, read and openBook.
 */
package com.zalratec.laputa.client.epub;

import static com.zalratec.areader.Steps.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Environment;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.zalratec.areader.AppStart;
import com.zalratec.areader.R;
import com.zalratec.areader.Steps;
import com.zalratec.laputa.client.business.impl.LibBookImportManager;
import com.zalratec.laputa.client.ui.MainScrollableTabActivity;
import com.zalratec.laputa.client.viewholder.ShelfBookViewHolder;

import org.geometerplus.fbreader.formats.BookReadingTest;

import java.io.File;
import java.util.HashMap;
import java.util.Stack;
import java.util.concurrent.TimeUnit;
import java.util.Map;

import org.geometerplus.zlibrary.text.view.ZLTextParagraphCursor;
import org.geometerplus.zlibrary.text.view.ZLTextView;
import org.geometerplus.zlibrary.text.view.ZLTextWordCursor;
import android.app.Instrumentation;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowLooper;

/** A new user's way to a book (the first-launch pages, the shelf's import screen, a tap on the shelf), and touches on it. */
final class Reading {
	/**
	 * Set by shelf; the screen that the reader and the import screen return to.
	 */
	static MainScrollableTabActivity main;
	/**
	 * Set by read and openBook; the shelf tab hosted by main.
	 */
	static Activity shelf;
	/**
	 * Holds every activity next builds, with its controller; closed takes the entry out, so it
	 * works only for activities started through next.
	 */
	static final Map<Activity, ActivityController<? extends Activity>> controllers = new HashMap<>();

	/** A TXT book of a chapter line and 80 lines, several pages long. */
	static File txt() throws Exception {
		// The chapter line plus 80 text lines, 81 paragraphs in all.
		final StringBuilder text = new StringBuilder("Chapter One\n");
		for (int i = 1; i <= 80; ++i) {
			text.append("Line ").append(i).append(" of the plain text book\n");
		}
		return Steps.card("plain.txt", text.toString().getBytes("UTF-8"));
	}

	static File umd() throws Exception {
		return Steps.card("book.umd", BookReadingTest.umdBook());
	}

	static File chm() throws Exception {
		// The resource path is relative to BookReadingTest's package.
		return Steps.card("book.chm", BookReadingTest.class.getResourceAsStream("chm/book.chm").readAllBytes());
	}

	/** An EPUB book of three chapters, each in the contents. */
	static File epub() throws Exception {
		final String x = "<?xml version=\"1.0\"?>";
		String manifest = "", spine = "", nav = "";
		// Slots 0 to 3 hold the mimetype, container, package and NCX files, and slots 4 to 6 hold
		// the chapters, so the mimetype entry comes first, as the EPUB container format requires.
		final String[][] entries = new String[7][];
		for (int c = 1; c <= 3; ++c) {
			// Each chapter gets a manifest item, a spine reference in reading order and a contents
			// entry pointing to its file.
			manifest += "<item id=\"c" + c + "\" href=\"c" + c + ".xhtml\" media-type=\"application/xhtml+xml\"/>";
			spine += "<itemref idref=\"c" + c + "\"/>";
			nav += BookReadingTest.navPoint("n" + c, c, "Chapter " + c, "c" + c + ".xhtml", "");
			entries[3 + c] = new String[] { "c" + c + ".xhtml", BookReadingTest.xhtml("<h1>Chapter " + c + "</h1><p>Text of chapter " + c + ".</p>") };
		}
		entries[0] = new String[] { "mimetype", "application/epub+zip" };
		// The container names content.opf as the package, and the package names toc.ncx as the
		// spine's contents.
		entries[1] = new String[] { "META-INF/container.xml", x + "<container version=\"1.0\" xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\"><rootfiles><rootfile full-path=\"content.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles></container>" };
		entries[2] = new String[] { "content.opf", x + "<package xmlns=\"http://www.idpf.org/2007/opf\" version=\"2.0\"><metadata/><manifest><item id=\"ncx\" href=\"toc.ncx\" media-type=\"application/x-dtbncx+xml\"/>"
			+ manifest + "</manifest><spine toc=\"ncx\">" + spine + "</spine></package>" };
		entries[3] = new String[] { "toc.ncx", x + "<ncx xmlns=\"http://www.daisy.org/z3986/2005/ncx/\" version=\"2005-1\"><navMap>" + nav + "</navMap></ncx>" };
		return Steps.card("book.epub", BookReadingTest.epub(entries));
	}

	/**
	 * Starts the app as a new user, with the outside read-aloud app installed or not, passes the
	 * first-launch pages and answers the shelf page.
	 */
	static Activity shelf(boolean readAloudApp) throws Exception {
		// the import screen's root and folders as a new process has them (the sandbox keeps statics)
		ReflectionHelpers.setStaticField(LibBookImportManager.class, "ROOT_DIR_PATH", Environment.getExternalStorageDirectory().getAbsolutePath());
		ReflectionHelpers.<Stack<?>>getStaticField(LibBookImportManager.class, "dirPathStack").clear();
		// Whether the outside read-aloud app counts as installed decides which engine reading
		// uses.
		Steps.readAloudApp(readAloudApp);
		main = (MainScrollableTabActivity) Steps.passFirstLaunch(true);
		// The main screen hosts its tabs as local activities; the current one is the shelf.
		return main.getLocalActivityManager().getCurrentActivity();
	}

	/** Starts the app as a new user, imports the books on the card and opens the given one. */
	static FBReader read(File book) throws Exception {
		shelf = shelf(false);
		// Every book on the card is imported, so tests put their books there before calling this.
		importAll(shelf);
		return open(shelf, book);
	}

	/**
	 * Puts a TXT book on the card and opens it as {@link #read} does; the speech engine answers the
	 * reader's voice-data check.
	 */
	static FBReader openBook(String text, boolean readAloudApp) throws Exception {
		final File book = Steps.card("story.txt", text.getBytes("UTF-8"));
		shelf = shelf(readAloudApp);
		importAll(shelf);
		final FBReader reader = open(shelf, book);
		// A book that fails to load makes open return a finishing reader, which fails this check.
		assertTrue(reader.mIsBookLoaded);
		return voiceChecked(reader);
	}

	/** The speech engine answers the reader's voice-data check. */
	static FBReader voiceChecked(FBReader reader) {
		// The reader starts the data check for a result; taking it off that list means next and
		// started do not meet it later.
		final Intent check = Shadows.shadowOf(reader).getNextStartedActivityForResult().intent;
		assertEquals(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA, check.getAction());
		// Answering pass lets the reader set up its engine; show then runs the tasks and draws the
		// page.
		Shadows.shadowOf(reader).receiveResult(check, TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, null);
		show(reader);
		return reader;
	}

	/** Imports every book on the card through the shelf's import screen. */
	static void importAll(Activity shelf) throws Exception {
		Shadows.shadowOf(shelf).clickMenuItem(R.id.menu_id_import);
		final Activity importer = AppStart.follow(shelf);
		importer.findViewById(R.id.ImportSelectAllButton).performClick();
		importer.findViewById(R.id.ImportDoneButton).performClick();
		// Importing finishes the import screen; cover then brings back the main screen it covered.
		waitFor(importer::isFinishing);
		cover(main);
	}

	/**
	 * Starts the next activity the given one started in this app, as the host does; intents for
	 * other apps (the read-aloud engine's data check) are passed over.
	 */
	static Activity next(Activity from) throws Exception {
		ShadowLooper.idleMainLooper();
		// Starts made through the application context are checked before the activity's own. Each
		// pass consumes one intent, and intents with no component, aimed at other apps, are
		// dropped.
		for (Intent intent; (intent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null
				|| (intent = Shadows.shadowOf(from).getNextStartedActivity()) != null; ) {
			if (intent.getComponent() != null) {
				// setup takes the activity through create, start and resume, as the host would.
				final ActivityController<? extends Activity> started = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
				controllers.put(started.get(), started);
				ShadowLooper.idleMainLooper();
				return started.get();
			}
		}
		throw new AssertionError("nothing started");
	}

	/** Touches the reader's page at the fractions of its width and height, moving through the later points. */
	static void touch(FBReader reader, float... xy) {
		final View page = reader.findViewById(R.id.main_view);
		final int[] at = new int[2];
		page.getLocationInWindow(at);
		final long down = SystemClock.uptimeMillis();
		for (int i = 0; i < xy.length; i += 2) {
			final int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
			// The first pair is the press and later pairs are moves, offset by the page's place in
			// the window. For example, 0.9f, 0.3f, 0.5f, 0.3f, 0.1f, 0.3f presses at 90% of the
			// width, moves to 50% and then 10%, and lifts there: a swipe to the left. The pairs
			// must be whole, and there must be at least one.
			reader.dispatchTouchEvent(MotionEvent.obtain(down, down + i, action, at[0] + xy[i] * page.getWidth(), at[1] + xy[i + 1] * page.getHeight(), 0));
		}
		final int last = xy.length - 2;
		// The lift repeats the last pair, with an event time later than every move.
		reader.dispatchTouchEvent(MotionEvent.obtain(down, down + xy.length, MotionEvent.ACTION_UP, at[0] + xy[last] * page.getWidth(), at[1] + xy[last + 1] * page.getHeight(), 0));
		frames(reader);
	}

	/** Presses the page at the fractions of its width and height for a second (a long press). */
	static void longPress(FBReader reader, float x, float y) {
		final View page = reader.findViewById(R.id.main_view);
		final long down = SystemClock.uptimeMillis();
		reader.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x * page.getWidth(), y * page.getHeight(), 0));
		// The press is held while the looper's clock moves a second on, well past the long-press
		// timeout.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		reader.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x * page.getWidth(), y * page.getHeight(), 0));
		frames(reader);
	}

	/** Taps the middle of the view where the screen shows it. */
	static void tap(Activity activity, int id) {
		final View view = activity.findViewById(id);
		final int[] at = new int[2];
		view.getLocationInWindow(at);
		// The view's middle in window coordinates, as activity dispatch expects them.
		final float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
		final long down = SystemClock.uptimeMillis();
		activity.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		// The release comes 50 ms after the press, well short of a long press.
		activity.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
		frames(activity);
	}

	/** The reader's panel of the given kind. */
	static View child(FBReader reader, Class<?> kind) {
		final ViewGroup root = reader.findViewById(R.id.root_view);
		for (int i = 0; i < root.getChildCount(); ++i) {
			// Only direct children of the root are searched, and the first match wins.
			if (kind.isInstance(root.getChildAt(i))) {
				return root.getChildAt(i);
			}
		}
		throw new AssertionError("no " + kind);
	}

	/** The page's start or end: paragraph, word and character (a paragraph's end as the next one's start). */
	static String position(boolean start) {
		final ZLTextView view = (ZLTextView) ZLApplication.Instance().getCurrentView();
		final ZLTextWordCursor cursor = start ? view.getStartCursor() : view.getEndCursor();
		// A cursor at a paragraph's end is reported as the next paragraph's start, so a page's end
		// compares equal to the next page's start: the end of paragraph 5 gives "6,0,0".
		if (cursor.isEndOfParagraph()) {
			return cursor.getParagraphCursor().next().Index + ",0,0";
		}
		return cursor.getParagraphIndex() + "," + cursor.getElementIndex() + "," + cursor.getCharIndex();
	}

	/** Draws the screen until a page turn ends, then answers the page's text. */
	static String turned(FBReader reader, String before) throws Exception {
		// Waits until the page's text differs from before, then reads it once more to return it.
		waitFor(() -> !page(reader).equals(before));
		return page(reader);
	}

	/**
	 * Opens the settings panel from the bottom menu, picks the choice (by position) of the
	 * options screen the button opens, and closes the panel.
	 */
	static void option(FBReader reader, int button, int choice) throws Exception {
		key(reader, KeyEvent.KEYCODE_MENU);
		click(reader, R.id.btn_frame_setting);
		click(reader, button);
		// The options button starts an options screen, which next builds.
		final Activity options = next(reader);
		// The choice's view id is its position in the list.
		options.findViewById(choice).performClick();
		closed(options, reader);
		// Back closes the settings panel that the menu opened.
		key(reader, KeyEvent.KEYCODE_BACK);
	}

	/** Presses and releases a key on the activity. */
	static void key(Activity activity, int keyCode) {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
		frames(activity);
	}

	/** The screen's frames over the next 300 ms, which run its view animations as a device shows them. */
	static void frames(Activity activity) {
		// Each round runs the due tasks, draws a frame, then moves the clock 100 ms on, so
		// animations advance between frames.
		for (int i = 0; i < 4; ++i) {
			ShadowLooper.idleMainLooper();
			Steps.draw(activity);
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		}
	}

	/** Clicks the activity's view and shows the frames that follow. */
	static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		frames(activity);
	}

	/** The next activity the given one started in this app (intents for other apps are passed over). */
	static Intent started(Activity from) {
		ShadowLooper.idleMainLooper();
		// Unlike next, this checks only the activity's own starts and builds nothing; the caller
		// checks the intent.
		for (Intent intent; (intent = Shadows.shadowOf(from).getNextStartedActivity()) != null; ) {
			if (intent.getComponent() != null) {
				return intent;
			}
		}
		throw new AssertionError("nothing started");
	}

	/** What the host does with a finished activity: it pauses, stops and destroys it and resumes the main screen. */
	static void closed(Activity activity, Activity under) {
		assertTrue(activity.isFinishing());
		// Throws for an activity that next did not build, since it has no controller entry.
		controllers.remove(activity).pause().stop().destroy();
		cover(under);
	}

	/** What the host does when an activity over the given one closes: it pauses, resumes and shows it. */
	static void cover(Activity activity) {
		// Pausing and then resuming is how the activity below sees the one on top close.
		new Instrumentation().callActivityOnPause(activity);
		new Instrumentation().callActivityOnResume(activity);
		frames(activity);
	}

	/** Taps the book on the shelf and answers the reading screen once its first page is shown. */
	static FBReader open(Activity shelf, File book) throws Exception {
		final AdapterView<?> shelves = (AdapterView<?>) shelf.findViewById(R.id.gridview);
		// Measuring and laying out at 480 × 800 makes the grid create its rows, which are then
		// looked up, not drawn.
		shelves.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		shelves.layout(0, 0, 480, 800);
		for (int i = 0; i < shelves.getChildCount(); ++i) {
			final View row = shelves.getChildAt(i);
			// Rows are matched by the book file's path, which the row holder's book info keeps.
			if (book.getPath().equals(((ShelfBookViewHolder) row.getTag()).bookInfo.getBookDirPath())) {
				shelves.performItemClick(row, i, shelves.getItemIdAtPosition(i));
				final FBReader reader = (FBReader) next(shelf);
				// A damaged book finishes the reader instead of loading, so the wait ends either
				// way.
				waitFor(() -> reader.mIsBookLoaded || reader.isFinishing());
				ShadowLooper.idleMainLooper();
				return reader;
			}
		}
		throw new AssertionError(book + " is not on the shelf");
	}

	/** Draws the reading screen and answers the text of the paragraphs its page shows, one a line. */
	static String page(FBReader reader) {
		Steps.draw(reader);
		final ZLTextView view = (ZLTextView) ZLApplication.Instance().getCurrentView();
		final ZLTextWordCursor end = view.getEndCursor();
		final StringBuilder text = new StringBuilder();
		// Every paragraph from the start cursor's through the end cursor's is given whole, even
		// when the page shows only part of it.
		for (ZLTextParagraphCursor p = view.getStartCursor().getParagraphCursor(); p != null && p.Index <= end.getParagraphIndex(); p = p.next()) {
			text.append(p.getSimpleTextList()).append('\n');
		}
		return text.toString();
	}

	/** Draws the screen, as the device shows it. */
	static void show(Activity activity) {
		ShadowLooper.idleMainLooper();
		Steps.draw(activity);
	}

	/** A touch on the view at (x, y). */
	static void touch(View view, int action, float x, float y) {
		// Event times of zero are enough for the view's own handling; the event is recycled after
		// dispatch.
		final MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	/** Long-presses the word at (x, y) and drags to (toX, y): the reading widget selects the words. */
	static void select(FBReader reader, float x, float y, float toX) {
		final View widget = reader.findViewById(R.id.main_view);
		touch(widget, MotionEvent.ACTION_DOWN, x, y);
		// Advances past the long-press timeout with 100 ms to spare, so the press takes effect
		// before any move.
		ShadowLooper.idleMainLooper(ViewConfiguration.getLongPressTimeout() + 100, TimeUnit.MILLISECONDS);
		// A move is sent only when the drag goes somewhere.
		if (toX != x) {
			touch(widget, MotionEvent.ACTION_MOVE, toX, y);
		}
		touch(widget, MotionEvent.ACTION_UP, toX, y);
		ShadowLooper.idleMainLooper();
	}

	/** Taps one of the selection menu's buttons; the main looper is not run after. */
	static void tapMenu(FBReader reader, int id) {
		final View button = reader.findViewById(R.id.selection_menu).findViewById(id);
		// (1, 1) is inside the button's own bounds, near its top-left corner.
		touch(button, MotionEvent.ACTION_DOWN, 1, 1);
		touch(button, MotionEvent.ACTION_UP, 1, 1);
	}

	/** Taps the reading widget at (x, y); the main looper is not run after. */
	static void tap(FBReader reader, float x, float y) {
		final View widget = reader.findViewById(R.id.main_view);
		// Coordinates are the widget's own pixels, not fractions as in touch.
		touch(widget, MotionEvent.ACTION_DOWN, x, y);
		touch(widget, MotionEvent.ACTION_UP, x, y);
	}
}
