/*
 * Drives the app's screens in the order a user meets them. That covers first launch with its
 * licence and newsletter pages, subscribing from three screens, opening EPUB files sent by another
 * app, opening a PDF from the shelf with and without its plugin, removing the card, and the about
 * screen's links. Each test gets a fresh local newsletter server, whose address is passed in a
 * system property. The static helpers hold the shared steps: reaching the newsletter page, typing
 * and submitting an address, putting books on the card, reading the shelf and tapping links inside
 * text.
 */
package com.zalratec.areader;

import static com.zalratec.areader.Steps.started;
import static com.zalratec.areader.Steps.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.text.Layout;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.zalratec.areader.plugin.pdf.OpenFileActivity;
import com.zalratec.books.laputa.ui.ActivityFirstLaunch;
import com.zalratec.laputa.client.epub.FBReader;
import com.zalratec.laputa.client.ui.AboutActivity;
import com.zalratec.laputa.client.ui.EbookTriggerDownLoaderActivity;
import com.zalratec.laputa.client.ui.MainScrollableTabActivity;
import com.zalratec.laputa.client.ui.NewsletterMainActivity;
import com.zalratec.laputa.client.ui.SdcardUnmountedDialogActivity;
import com.zalratec.laputa.client.ui.SubscriptionActivity;
import com.zalratec.laputa.client.ui.pdf.PdfContainerActivity;
import com.zalratec.laputa.client.viewholder.ShelfBookViewHolder;
import com.zalratec.laputa.database.DatabaseManager;
import com.zalratec.laputa.model.BookInfo;
import com.zalratec.laputa.util.sdcard.SDCardIO;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import stubserver.NewsletterServer;

/** The app-wide screens as a new user runs them from the app's start. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppShellTest {
	/**
	 * New for each test; a test may stop it early to make subscribing fail.
	 */
	private NewsletterServer server;

	@Before
	public void startServer() throws Exception {
		server = new NewsletterServer();
		// Port 0 lets the server choose a free port, which start returns.
		System.setProperty("dormerex.server", "http://127.0.0.1:" + server.start(0));
	}

	@After
	public void stopServer() {
		server.stop();
		System.clearProperty("dormerex.server");
	}

	/** A new user accepts the license; answers the first-launch screen on its newsletter page. */
	static Activity newsletterPage() throws Exception {
		final Activity first = AppStart.launch(true);
		// Accepting the licence moves the same activity on to its newsletter page.
		first.findViewById(R.id.LicenseNextStepButton).performClick();
		return first;
	}

	/** Types the address, taps the button; answers the toast it brings once the screen is done. */
	static String subscribe(Activity screen, int field, int button, String address, BooleanSupplier done) throws Exception {
		// Resetting first ensures the toast read afterwards comes from this submission.
		ShadowToast.reset();
		((EditText) screen.findViewById(field)).setText(address);
		screen.findViewById(button).performClick();
		// done says when the screen has finished reacting; () -> true suits checks answered at
		// once, such as a malformed address.
		waitFor(done);
		return ShadowToast.getTextOfLatestToast();
	}

	/** A small EPUB book on the card. */
	static File epub(String name) throws Exception {
		return Steps.card("Download/" + name, Steps.epub("Travel", "Ann Writer"));
	}

	/** Another app asks to view the file as an EPUB; the host starts the activity the manifest names for it. */
	static Activity viewFromOtherApp(Uri file) throws Exception {
		final Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(file, "application/epub+zip");
		// Resolving through the package manager checks the manifest's intent filter, not just that
		// the activity exists.
		final ActivityInfo handler = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view, 0).activityInfo;
		assertEquals(EbookTriggerDownLoaderActivity.class.getName(), handler.name);
		return Robolectric.buildActivity(EbookTriggerDownLoaderActivity.class, view).setup().get();
	}

	static List<String> shelfTitles(Activity main) {
		// The shelf lives in the tab activity named tab2; idling the main looper lets the grid lay
		// out its cells before they are read.
		final AdapterView<?> grid = (AdapterView<?>) ((MainScrollableTabActivity) main).getLocalActivityManager().getActivity("tab2").findViewById(R.id.gridview);
		ShadowLooper.idleMainLooper();
		final List<String> titles = new ArrayList<String>();
		for (int i = 0; i < grid.getChildCount(); i++) {
			titles.add(((ShelfBookViewHolder) grid.getChildAt(i).getTag()).title.getText().toString());
		}
		return titles;
	}

	/** Taps the right part of the text's last letter; answers the page the tap opened. */
	static String tapLastLetter(Activity screen, int id) {
		final TextView view = (TextView) screen.findViewById(id);
		final Layout layout = view.getLayout();
		final int last = view.getText().length() - 1;
		final int line = layout.getLineForOffset(last);
		// x lies three quarters of the way from where the last letter starts to the right end of
		// its line, and y is the middle of that line.
		final float x = view.getTotalPaddingLeft() + (layout.getPrimaryHorizontal(last) + 3 * layout.getLineRight(line)) / 4;
		final float y = view.getTotalPaddingTop() + (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f;
		final long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		// The linked page is expected as a started activity carrying a view action.
		final Intent page = shadowOf(screen).getNextStartedActivity();
		assertNotNull("the tap opened nothing", page);
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		return page.getDataString();
	}

	@Test
	public void firstLaunchShowsLicenseThenNewsletterThenMain() throws Exception {
		final Activity first = AppStart.launch(true);
		assertTrue(first instanceof ActivityFirstLaunch);
		assertTrue(first.findViewById(R.id.LicenseNextStepButton).isShown());
		assertFalse(first.findViewById(R.id.SubscriptionSkipButton).isShown());
		first.findViewById(R.id.LicenseNextStepButton).performClick();
		assertTrue(first.findViewById(R.id.SubscriptionSkipButton).isShown());
		assertFalse(first.findViewById(R.id.LicenseNextStepButton).isShown());
		// back does not leave the newsletter page
		assertTrue(first.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertFalse(first.isFinishing());
		first.findViewById(R.id.SubscriptionSkipButton).performClick();
		// Skipping finishes the first-launch screen and starts the main tabs; a second launch then
		// goes straight to the main tabs.
		assertTrue(AppStart.follow(first) instanceof MainScrollableTabActivity);
		assertTrue(first.isFinishing());
		assertEquals(MainScrollableTabActivity.class, AppStart.launch(true).getClass());
	}

	@Test
	public void declineOnTheLicenseClosesTheApp() throws Exception {
		final Activity first = AppStart.launch(true);
		first.findViewById(R.id.LicenseSkipButton).performClick();
		assertTrue(first.isFinishing());
		assertNull(shadowOf(first).getNextStartedActivity());
		// Declining starts nothing, from either the activity or the application.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void subscribeOnTheFirstLaunchPage() throws Exception {
		final Activity first = newsletterPage();
		assertEquals("http://www.bookapp.example/service/privatepolicy.htm", tapLastLetter(first, R.id.newsletter_policy));
		// An address with nothing after the at sign is refused at once with a toast, and the page
		// stays open.
		assertEquals(first.getString(R.string.toast_msg_email_not_formated),
				subscribe(first, R.id.SubscriptionEmailEditText, R.id.SubscriptionConfirmButton, "reader@", () -> true));
		assertFalse(first.isFinishing());
		assertEquals(first.getString(R.string.toast_msg_subscrib_successfully),
				subscribe(first, R.id.SubscriptionEmailEditText, R.id.SubscriptionConfirmButton, "reader@example.org", first::isFinishing));
		assertEquals(Collections.singletonList("reader@example.org"), server.getAddresses());
		assertTrue(AppStart.follow(first) instanceof MainScrollableTabActivity);
	}

	@Test
	public void subscribeOnTheOnlineScreensNewsletterScreen() throws Exception {
		// The shelf is the tab activity that is current after first launch.
		final Activity shelf = ((MainScrollableTabActivity) Steps.passFirstLaunch(true)).getLocalActivityManager().getCurrentActivity();
		shelf.findViewById(R.id.ButtonJumpToEbookOnline).performClick();
		final Activity online = AppStart.follow(shelf);
		online.findViewById(R.id.WebsiteSubscribButton).performClick();
		final Activity newsletter = AppStart.follow(online);
		assertTrue(newsletter instanceof NewsletterMainActivity);
		assertEquals("http://www.reader.example/service/privatepolicy.htm", tapLastLetter(newsletter, R.id.newsletter_policy));
		assertEquals(newsletter.getString(R.string.toast_msg_email_not_formated),
				subscribe(newsletter, R.id.newsletter_email, R.id.newsletter_done, "reader@example", () -> true));
		assertEquals(newsletter.getString(R.string.toast_msg_subscrib_successfully),
				subscribe(newsletter, R.id.newsletter_email, R.id.newsletter_done, "reader@example.org", newsletter::isFinishing));
		assertEquals(Collections.singletonList("reader@example.org"), server.getAddresses());
	}

	@Test
	public void anEpubOpenedFromAnotherAppGoesOnTheShelfAndOpens() throws Exception {
		Steps.readAloudApp(false);
		Steps.passFirstLaunch(true);
		final File book = epub("Travel.epub");
		final Activity trigger = viewFromOtherApp(Uri.fromFile(book));
		// The trigger screen only hands over. It finishes and starts the main tabs, and those
		// start the reader on the same file.
		assertTrue(trigger.isFinishing());
		final Activity main = started(trigger, MainScrollableTabActivity.class);
		final FBReader reader = started(main, FBReader.class);
		assertEquals(book.getPath(), reader.getIntent().getData().getPath());
		// The shelf is read only after the reader reports the book loaded.
		waitFor(() -> reader.mIsBookLoaded);
		assertEquals(Collections.singletonList("Travel"), shelfTitles(main));
		// viewed again, it stays one book on the shelf
		assertEquals(Collections.singletonList("Travel"), shelfTitles(started(viewFromOtherApp(Uri.fromFile(book)), MainScrollableTabActivity.class)));
	}

	@Test
	public void aNameTheCardCantHoldIsRefused() throws Exception {
		Steps.passFirstLaunch(true);
		final Activity trigger = viewFromOtherApp(Uri.fromFile(epub("Travel?.epub")));
		// Refusal shows a toast, finishes the screen, starts nothing and stores no book under the
		// name without its extension.
		assertEquals(trigger.getString(R.string.text_msg_import_external_failed_for_error_bookname), ShadowToast.getTextOfLatestToast());
		assertTrue(trigger.isFinishing());
		assertNull(shadowOf(trigger).getNextStartedActivity());
		assertFalse(DatabaseManager.getInstance(trigger).isBookExist("Travel?"));
		// a link whose file name can't be told (a dot only in the folder) is refused the same way
		ShadowToast.reset();
		final Activity other = viewFromOtherApp(Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "my.books/story")));
		assertEquals(trigger.getString(R.string.text_msg_import_external_failed_for_error_bookname), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(other).getNextStartedActivity());
	}

	/** A PDF on the card and on the shelf; answers the shelf's cell tapped for it. */
	static Activity tapPdfOnShelf() throws Exception {
		// Minimal PDF bytes; what the tests check is the path handed on, not the content.
		final File pdf = Steps.card("Download/manual.pdf", "%PDF-1.4\n%%EOF\n".getBytes(StandardCharsets.UTF_8));
		final BookInfo book = new BookInfo();
		book.setBookName("manual");
		book.setBookType(1);
		book.setIsBookOnShelf(true);
		book.setBookDirPath(pdf.getPath());
		book.setBookCoverPath(SDCardIO.getNativeBookCoverImagePath("manual"));
		// The book goes into the database before the main screen starts, so the shelf lists it
		// when first shown.
		DatabaseManager.getInstance(RuntimeEnvironment.getApplication()).insertBook(book);
		final Activity main = Steps.passFirstLaunch(true);
		assertEquals(Collections.singletonList("manual"), shelfTitles(main));
		final Activity shelf = ((MainScrollableTabActivity) main).getLocalActivityManager().getActivity("tab2");
		final AdapterView<?> grid = (AdapterView<?>) shelf.findViewById(R.id.gridview);
		// Delivers the cell, its position and its id just as a real tap on the first cell would.
		grid.performItemClick(grid.getChildAt(0), 0, grid.getItemIdAtPosition(0));
		return shelf;
	}

	@Test
	public void aPdfOpensInThePluginsScreenWhenThePluginIsInstalled() throws Exception {
		final PackageInfo plugin = new PackageInfo();
		plugin.packageName = "com.zalratec.areader.plugin.pdf";
		final ActivityInfo viewer = new ActivityInfo();
		viewer.packageName = plugin.packageName;
		viewer.name = OpenFileActivity.class.getName();
		plugin.activities = new ActivityInfo[] { viewer };
		// the plugin runs in the reader's process, as an embedded activity must
		plugin.applicationInfo = viewer.applicationInfo = RuntimeEnvironment.getApplication().getApplicationInfo();
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(plugin);
		final PdfContainerActivity container = started(tapPdfOnShelf(), PdfContainerActivity.class);
		// The container embeds the viewer as a child activity under the id pdfViewIntent; its
		// first content view is expected to show the PDF's path.
		final Activity page = container.getLocalActivityManager().getActivity("pdfViewIntent");
		assertTrue(page instanceof OpenFileActivity);
		assertTrue(page.getWindow().getDecorView().isShown());
		assertEquals(new File(Environment.getExternalStorageDirectory(), "Download/manual.pdf").getPath(),
				((TextView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0)).getText().toString());
	}

	@Test
	public void withoutThePluginTheStoreSearchIsAskedFor() throws Exception {
		final PdfContainerActivity container = started(tapPdfOnShelf(), PdfContainerActivity.class);
		// With no plugin installed, the container finishes and asks for a store search for the
		// plugin's package.
		assertTrue(container.isFinishing());
		final Intent store = shadowOf(container).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://search?q=com.zalratec.areader.plugin.pdf", store.getDataString());
	}

	@Test
	public void takingTheCardOutBringsUpTheCardDialog() throws Exception {
		final Activity main = Steps.passFirstLaunch(true);
		assertNull(shadowOf(main).getNextStartedActivity());
		// The storage state is changed before the broadcast so that both agree the card is gone.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_MEDIA_REMOVED, Uri.fromFile(Environment.getExternalStorageDirectory())));
		assertTrue(started(main, SdcardUnmountedDialogActivity.class).getWindow().getDecorView().isShown());
	}

	@Test
	public void theAboutScreensLinksAndButtonsOpenTheirPages() throws Exception {
		final Activity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		final List<String> pages = new ArrayList<String>();
		// Each link or button in turn must start a view intent; the pages are collected in click
		// order and compared together at the end.
		for (int id : new int[] { R.id.blazerlinkTextView, R.id.feedbooklinkTextView, R.id.manybooklinkTextView,
				R.id.gutenberglinkTextView, R.id.ButtonTwitter, R.id.ButtonFaceBook }) {
			about.findViewById(id).performClick();
			final Intent page = shadowOf(about).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, page.getAction());
			pages.add(page.getDataString());
		}
		assertEquals(Arrays.asList("http://www.blazerbook.com/", "http://www.feedbooks.com/books/recent", "http://manybooks.net//",
				"http://www.gutenberg.org/wiki/Main_Page", "http://social.example/twitter", "http://social.example/facebook"), pages);
	}

	@Test
	public void theSubscriptionScreenSubscribes() throws Exception {
		final Activity screen = Robolectric.buildActivity(SubscriptionActivity.class).setup().get();
		assertEquals(screen.getString(R.string.toast_msg_email_not_formated),
				subscribe(screen, R.id.SubscriptionEmailEditText, R.id.SubscriptionConfirmButton, "reader.example.org", () -> true));
		assertEquals(screen.getString(R.string.toast_msg_subscrib_successfully),
				subscribe(screen, R.id.SubscriptionEmailEditText, R.id.SubscriptionConfirmButton, " reader@example.org ", () -> ShadowToast.shownToastCount() > 0));
		assertEquals(Collections.singletonList("reader@example.org"), server.getAddresses());
		// The screen finishes only a little after the success toast, so the looper is first run
		// one second ahead.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertTrue(screen.isFinishing());
	}

	@Test
	public void aFailedSubscriptionKeepsTheNewsletterPageOpen() throws Exception {
		final Activity first = newsletterPage();
		// Stopping the server makes the request fail.
		server.stop();
		assertEquals(first.getString(R.string.toast_msg_subscrib_unsuccessfully),
				subscribe(first, R.id.SubscriptionEmailEditText, R.id.SubscriptionConfirmButton, "reader@example.org", () -> ShadowToast.shownToastCount() > 0));
		assertFalse(first.isFinishing());
		// The newsletter page stays up with its skip button still shown.
		assertTrue(first.findViewById(R.id.SubscriptionSkipButton).isShown());
	}
}
