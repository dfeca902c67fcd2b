/*
 * Drives the online-catalogue features of the reader under Robolectric, from the app's first
 * launch through the shelf, the online screen, a catalogue, book details, downloads and the shelf
 * again. Each test gets a CatalogueServer on a free local port, and some tests also start their
 * own HttpServer: SlowBooks holds a book response open until released, and a short-body server
 * ends before its declared length. Static helpers open screens, wait for lists to fill and read
 * back titles. runStartedServices feeds every service start the app queued into one
 * NetBookDownLoadService controller. The fields online and sites are set by openCatalogue and
 * reused later in the same test.
 */
package com.zalratec.areader;

import static com.zalratec.areader.Steps.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.zalratec.laputa.client.ui.MainScrollableTabActivity;
import com.zalratec.laputa.client.ui.ebookonline.EBookOnlineActivity;
import com.zalratec.laputa.client.ui.ebookonline.NetBookDetailActivity;
import com.zalratec.laputa.client.ui.ebookonline.NetCategoryActivity;
import com.zalratec.laputa.database.DatabaseManager;
import com.zalratec.laputa.model.BookInfo;
import com.zalratec.laputa.model.netdata.NetCategoryInfo;
import com.zalratec.laputa.service.downloadbook.NetBookDownLoadService;
import com.zalratec.laputa.util.sdcard.SDCardIO;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import stubserver.CatalogueServer;

/** The online catalogue's jobs, from the app's start, against the catalogue stand-in on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OnlineCatalogueTest {
	/**
	 * Serves the files under stubs/catalogue; a new one is started before each test and stopped
	 * after it.
	 */
	private CatalogueServer server;
	private String base;
	/**
	 * Decoded from the same PNG the server sends, so sameAs can compare pixels with the bitmaps
	 * the app shows.
	 */
	private Bitmap cover;
	/**
	 * Set only by openCatalogue; withoutNetworkTheScreensSaySo later reopens a catalogue from this
	 * screen and list.
	 */
	private Activity online;
	private ListView sites;

	@Before
	public void startServer() throws Exception {
		// The path is relative, so tests must run from the directory that holds stubs.
		server = new CatalogueServer(Paths.get("stubs/catalogue"));
		// Port 0 lets the system choose a free port; the returned one is the port actually bound.
		final int port = server.start(0);
		base = "http://127.0.0.1:" + port;
		// the daily-recommendation fetch names an outside host: route it to the stand-in (it answers 404)
		System.setProperty("http.proxyHost", "127.0.0.1");
		// These are JVM-wide, so every plain-http connection the app opens goes through the local
		// server while a test runs.
		System.setProperty("http.proxyPort", String.valueOf(port));
		cover = BitmapFactory.decodeFile("stubs/catalogue/covers/lighthouse.png");
	}

	@After
	public void stopServer() {
		// Cleared so no later code in the same JVM sends its http traffic to a port that is
		// already closed.
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		server.stop();
	}

	/** The online screen, opened from the shelf. */
	static Activity openOnline() throws Exception {
		// passFirstLaunch(true) yields the main tab activity; the shelf is its current child
		// activity.
		final Activity shelf = ((MainScrollableTabActivity) Steps.passFirstLaunch(true)).getLocalActivityManager().getCurrentActivity();
		shelf.findViewById(R.id.ButtonJumpToEbookOnline).performClick();
		// AppStart.follow returns the activity that the click on the shelf started.
		return AppStart.follow(shelf);
	}

	/** The first time: check feedbooks, confirm. */
	static ListView chooseSites(Activity online) throws Exception {
		// Checking the box and confirming ends the first-run setting panel and shows the site
		// list.
		online.findViewById(R.id.feedbooksCheckbox).performClick();
		online.findViewById(R.id.EpubwebsiteConfirm).performClick();
		final ListView list = (ListView) online.findViewById(R.id.EpubWebsitListView);
		// Waits until every adapter item has a laid-out row, so getChildAt reaches each site
		// without scrolling.
		waitFor(() -> list.getAdapter() != null && list.getChildCount() == list.getAdapter().getCount());
		return list;
	}

	/**
	 * Reads only laid-out rows, so callers first wait until the rows match the adapter.
	 */
	static List<String> siteNames(ListView list) {
		final List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++)
			names.add(((TextView) list.getChildAt(i).findViewById(R.id.WebsiteNameTextView)).getText().toString());
		return names;
	}

	/** Menu "custom catalog", fill the dialog, confirm. */
	static void addCatalogue(Activity online, String name, String address) {
		shadowOf(online).clickMenuItem(R.id.menu_id_custom_catalog);
		// The menu click opened the dialog; getLatestDialog returns it for filling in.
		final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.WebsiteNameEditText)).setText(name);
		((EditText) dialog.findViewById(R.id.WebsiteUriEditText)).setText(address);
		((EditText) dialog.findViewById(R.id.WebsiteSummaryEditText)).setText("Stand-in");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the work the click posted (toasts, error dialogs, list refresh) before the caller
		// checks it.
		ShadowLooper.idleMainLooper();
	}

	/** The user's catalogue added in the online screen, opened from its list. */
	Activity openStubCatalogue() throws Exception {
		return openCatalogue(base + "/catalog.atom");
	}

	/** A catalogue at the address, added in the online screen and opened from its list. */
	Activity openCatalogue(String address) throws Exception {
		online = openOnline();
		sites = chooseSites(online);
		addCatalogue(online, "Stub", address);
		// The list opens with two built-in sites, so the added catalogue is the third row, index
		// 2.
		waitFor(() -> sites.getChildCount() == 3);
		// The position is passed as both position and id.
		sites.performItemClick(sites.getChildAt(2), 2, 2);
		final Activity catalogue = AppStart.follow(online);
		assertTrue(catalogue instanceof NetCategoryActivity);
		return catalogue;
	}

	static ListView entryList(Activity catalogue) {
		return (ListView) catalogue.findViewById(R.id.NetCategory_MainListView);
	}

	static List<String> entries(Activity catalogue) {
		// A list with header or footer rows wraps its adapter; unwrapping makes getItem return
		// NetCategoryInfo and keeps those rows out of the count.
		ListAdapter adapter = entryList(catalogue).getAdapter();
		if (adapter instanceof HeaderViewListAdapter)
			adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
		final List<String> titles = new ArrayList<String>();
		// A null adapter gives an empty list, so a waitFor on it just tries again.
		for (int i = 0; adapter != null && i < adapter.getCount(); i++)
			titles.add(((NetCategoryInfo) adapter.getItem(i)).getTitle());
		return titles;
	}

	/**
	 * Titles expected once the first page and its next page are merged: a navigation entry, a free
	 * book and a paid one.
	 */
	static final List<String> ROOT = Arrays.asList("Fiction", "The Small Lighthouse", "The Small Lighthouse, Illustrated");

	static Bitmap shown(View row, int imageId) {
		final Drawable d = ((ImageView) row.findViewById(imageId)).getDrawable();
		// Gives null while the view holds no BitmapDrawable, so waitFor keeps polling until the
		// loaded cover appears.
		return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : null;
	}

	@Test
	public void onlineScreenFromShelfFirstTimeChoosesSites() throws Exception {
		final Activity online = openOnline();
		assertTrue(online instanceof EBookOnlineActivity);
		// On first use the site-setting panel shows and the online list is gone.
		assertEquals(View.VISIBLE, online.findViewById(R.id.EpubwebsiteSetting).getVisibility());
		assertEquals(View.GONE, online.findViewById(R.id.EpubWebsiteOnline).getVisibility());
		final ListView list = chooseSites(online);
		assertEquals(View.VISIBLE, online.findViewById(R.id.EpubWebsiteOnline).getVisibility());
		// Only the two built-in sites are listed after the first choice.
		assertEquals(Arrays.asList("Public Domain Books", "Original Books"), siteNames(list));
	}

	@Test
	public void addEditDeleteCatalogue() throws Exception {
		final Activity online = openOnline();
		final ListView list = chooseSites(online);
		// A name of blanks counts as empty input and only raises a toast.
		addCatalogue(online, "  ", base + "/catalog.atom");
		assertEquals(online.getString(R.string.toast_empty_input), ShadowToast.getTextOfLatestToast());
		addCatalogue(online, "Stub", base + "/catalog.atom");
		waitFor(() -> list.getChildCount() == 3);
		// Same name with another address is refused as an existing item.
		addCatalogue(online, "Stub", base + "/other.atom");
		assertEquals(online.getString(R.string.toas_exist_item), ShadowToast.getTextOfLatestToast());
		addCatalogue(online, "Bad", "not an address");
		// An unusable address is reported in a dialog whose title is checked, not in a toast.
		assertEquals(online.getString(R.string.fault_website_string), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle());
		// Neither the blank, duplicate nor bad entry was added; the count stays at the two
		// built-ins plus Stub.
		assertEquals(3, list.getAdapter().getCount());

		// the built-in ones can't be edited or deleted
		AlertDialog menu = contextMenu(list, 0);
		// In the context menu, item 0 is delete and item 1 is edit; both are disabled for built-in
		// sites.
		assertFalse(menu.getListView().getChildAt(0).isEnabled());
		assertFalse(menu.getListView().getChildAt(1).isEnabled());
		menu.dismiss();
		// edit the added one
		menu = contextMenu(list, 2);
		assertTrue(menu.getListView().getChildAt(1).isEnabled());
		// Choosing edit opens a dialog filled with the stored address.
		menu.getListView().performItemClick(menu.getListView().getChildAt(1), 1, 1);
		ShadowLooper.idleMainLooper();
		final AlertDialog edit = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(base + "/catalog.atom", ((EditText) edit.findViewById(R.id.WebsiteUriEditText)).getText().toString());
		((EditText) edit.findViewById(R.id.WebsiteNameEditText)).setText("Stub Two");
		edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> siteNames(list).contains("Stub Two"));
		// Only the name changed; the stored address of the third site stays the same.
		assertEquals(base + "/catalog.atom", DatabaseManager.getInstance(online).queryAllWebsites().get(2).getWebsiteURL());
		// and delete it
		menu = contextMenu(list, 2);
		// Item 0 deletes, which brings the list back to the two built-ins.
		menu.getListView().performItemClick(menu.getListView().getChildAt(0), 0, 0);
		waitFor(() -> list.getChildCount() == 2);
		assertEquals(Arrays.asList("Public Domain Books", "Original Books"), siteNames(list));
		// an https address is kept as typed
		addCatalogue(online, "Secure", "https://127.0.0.1/catalog.atom");
		waitFor(() -> list.getChildCount() == 3);
		// The address is stored unchanged with its https scheme.
		assertEquals("https://127.0.0.1/catalog.atom", DatabaseManager.getInstance(online).queryAllWebsites().get(2).getWebsiteURL());
	}

	@Test
	public void browseLevelsBackAndNextPage() throws Exception {
		final Activity catalogue = openStubCatalogue();
		final ListView list = entryList(catalogue);
		// the first page, then the next one once the end of the list is reached (here: at once)
		waitFor(() -> entries(catalogue).equals(ROOT));
		// Row 1 is a book; its cover is loaded later, so the test waits for the shown bitmap to
		// match.
		waitFor(() -> list.getChildCount() > 1 && cover.sameAs(shown(list.getChildAt(1), R.id.NetCatefgory_ImageView)));
		// a navigation entry opens the next level
		list.performItemClick(list.getChildAt(0), 0, 0);
		waitFor(() -> entries(catalogue).equals(Arrays.asList("The Small Lighthouse")));
		// back: the level before, then out
		catalogue.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		waitFor(() -> entries(catalogue).equals(ROOT));
		// The first back key only returns one level; the screen stays open.
		assertFalse(catalogue.isFinishing());
		catalogue.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// At the top level, back finishes the screen.
		waitFor(catalogue::isFinishing);
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Runs the services the app started, as the host does: one service, each start in turn. */
	static ServiceController<NetBookDownLoadService> runStartedServices(ServiceController<NetBookDownLoadService> service) {
		// Drains the application's queue of started-service intents, creating the service on the
		// first one; with nothing queued and no controller given it returns null.
		Intent started;
		while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			if (service == null)
				service = Robolectric.buildService(NetBookDownLoadService.class, started).create();
			// startId is static and only grows, so start ids stay distinct across tests in one
			// JVM.
			service.withIntent(started).startCommand(0, ++startId);
		}
		return service;
	}

	static int startId;

	@Test
	public void bookDetailsThenDownloadToShelf() throws Exception {
		final Activity catalogue = openStubCatalogue();
		waitFor(() -> entries(catalogue).equals(ROOT));
		final ListView list = entryList(catalogue);
		// Row 1 is "The Small Lighthouse", the free book.
		list.performItemClick(list.getChildAt(1), 1, 1);
		final Activity details = AppStart.follow(catalogue);
		assertTrue(details instanceof NetBookDetailActivity);
		assertEquals("The Small Lighthouse", text(details, R.id.NetBookNameTextView));
		assertEquals("Anna Walker", text(details, R.id.NetBookAuthorTextView));
		// Labels are a string resource followed directly by the value, e.g. the language title
		// plus "en".
		assertEquals(details.getString(R.string.text_language_title) + "en", text(details, R.id.NetBookLanguageTextView));
		assertEquals(details.getString(R.string.text_category_title) + "Fiction", text(details, R.id.NetBookCategoryTextView));
		assertEquals(details.getString(R.string.free), text(details, R.id.NetBookPriceTextView));
		assertTrue(text(details, R.id.NetBookSummaryTextView).startsWith("A small lighthouse & its old keeper"));
		final View coverView = details.findViewById(R.id.NetBookCoverImageView);
		// The cover is set as the view's background, not as an image source, and arrives later.
		waitFor(() -> coverView.getBackground() instanceof BitmapDrawable
				&& cover.sameAs(((BitmapDrawable) coverView.getBackground()).getBitmap()));

		// download, shown on the shelf
		details.findViewById(R.id.RelativeLayoutShownOnShelf).performClick();
		details.findViewById(R.id.NetBookDownLoadButton).performClick();
		// The progress dialog is already showing right after the click.
		final AlertDialog progress = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		assertEquals(details.getString(R.string.download_progress), shadowOf(progress).getTitle());
		assertEquals(details.getString(R.string.downloading), text(details, R.id.NetBookDownLoadButton));
		// The download starts only once the queued service start is run here.
		final NetBookDownLoadService service = runStartedServices(null).get();
		waitFor(() -> shadowOf(service).isStoppedBySelf());
		// The toast is the book name followed directly by the completion string.
		assertTrue(ShadowToast.showedToast("The Small Lighthouse" + details.getString(R.string.download_completed)));
		assertFalse(progress.isShowing());
		assertEquals(details.getString(R.string.downloaded), text(details, R.id.NetBookDownLoadButton));
		assertFalse(details.findViewById(R.id.NetBookDownLoadButton).isEnabled());

		final DatabaseManager db = DatabaseManager.getInstance(details);
		final BookInfo book = db.queryBookByBookName("The Small Lighthouse");
		assertTrue(book.getIsBookOnShelf());
		assertEquals("Anna Walker", book.getBookAuthorName());
		assertEquals(new File(SDCardIO.getNativeBookEpubFilePath("The Small Lighthouse")).getPath(), book.getBookDirPath());
		// The saved EPUB file on disk is exactly 2117 bytes long.
		assertEquals(2117, new File(book.getBookDirPath()).length());
		assertTrue(cover.sameAs(BitmapFactory.decodeFile(book.getBookCoverPath())));
		// A finished download also appears in the "All" category.
		assertTrue(db.queryBooksByCategoryName("All").stream().anyMatch(b -> b.getBookName().equals("The Small Lighthouse")));
		// home: the shelf shows it with its cover (the title shows only over the default cover)
		details.findViewById(R.id.ButtonHome).performClick();
		// Home leads back to the main tab activity, whose current child is the shelf.
		final Activity shelf = ((MainScrollableTabActivity) AppStart.follow(details)).getLocalActivityManager().getCurrentActivity();
		final AbsListView grid = (AbsListView) shelf.findViewById(R.id.gridview);
		waitFor(() -> grid.getChildCount() == 1);
		final Cursor row = (Cursor) grid.getAdapter().getItem(0);
		assertEquals("The Small Lighthouse", row.getString(row.getColumnIndex("book_name")));
		// Because the book has its own cover, the title overlay stays hidden.
		assertEquals(View.GONE, grid.getChildAt(0).findViewById(R.id.ItemText).getVisibility());
	}

	/** The host hands the main screen a link to open. */
	static ActivityController<MainScrollableTabActivity> handLink(String link) {
		// An explicit ACTION_VIEW intent carrying the link; setup creates, starts and resumes the
		// main screen.
		final Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).setClass(RuntimeEnvironment.getApplication(), MainScrollableTabActivity.class);
		return Robolectric.buildActivity(MainScrollableTabActivity.class, view).setup();
	}

	/**
	 * A book server on 127.0.0.1 that sends the first bytes of each book, then waits to be released;
	 * its catalog.atom lists one free book, big.epub.
	 */
	static class SlowBooks implements AutoCloseable {
		/**
		 * Port 0 picks a free port; a backlog of 0 uses the system default.
		 */
		final HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		/**
		 * Held by each book response until the test or close counts it down.
		 */
		final CountDownLatch release = new CountDownLatch(1);
		/**
		 * Handlers add from pool threads while the test thread reads, hence the synchronized list.
		 */
		final List<String> asked = Collections.synchronizedList(new ArrayList<String>());

		SlowBooks() throws IOException {
			// By default 65536 bytes per book, of which 4096 are sent before the wait.
			this(65536, 4096);
		}

		SlowBooks(int size, int first) throws IOException {
			// A cached pool keeps a blocked book response from stalling other requests such as the
			// catalogue feed.
			http.setExecutor(Executors.newCachedThreadPool());
			http.createContext("/catalog.atom", ex -> {
				// One free entry whose EPUB acquisition link points back at this server's
				// /big.epub.
				final byte[] feed = ("<feed xmlns=\"http://www.w3.org/2005/Atom\"><title>Big</title><entry><title>Big Book</title><id>big</id>"
						+ "<content type=\"xhtml\"><div xmlns=\"http://www.w3.org/1999/xhtml\">Price: <span>free</span></div></content>"
						+ "<link rel=\"http://opds-spec.org/acquisition\" type=\"application/epub+zip\" href=\"" + link("big.epub") + "\"/></entry></feed>").getBytes("UTF-8");
				ex.sendResponseHeaders(200, feed.length);
				ex.getResponseBody().write(feed);
				ex.close();
			});
			// The "/" context catches every other path, including each book, and records the path
			// asked for.
			http.createContext("/", ex -> {
				asked.add(ex.getRequestURI().getPath());
				// The body is all zero bytes; only its length matters.
				final byte[] body = new byte[size];
				ex.sendResponseHeaders(200, body.length);
				try (OutputStream out = ex.getResponseBody()) {
					out.write(body, 0, first);
					// Flushing makes the first bytes reach the client, so the download shows
					// progress before the pause.
					out.flush();
					// Waits at most ten seconds; on a timeout the rest of the body is still
					// written.
					release.await(10, TimeUnit.SECONDS);
					out.write(body, first, body.length - first);
				} catch (InterruptedException e) {
					// An interrupt is turned into the IOException the handler may throw.
					throw new IOException(e);
				}
			});
			http.start();
		}

		String link(String name) {
			return "http://127.0.0.1:" + http.getAddress().getPort() + "/" + name;
		}

		@Override
		public void close() {
			// Released before stopping, so handlers still waiting can finish their bodies.
			release.countDown();
			http.stop(0);
		}
	}

	/**
	 * Null when no book record has that name.
	 */
	static BookInfo book(String name) {
		return DatabaseManager.getInstance(RuntimeEnvironment.getApplication()).queryBookByBookName(name);
	}

	@Test
	public void downloadStoppedFromItsNotification() throws Exception {
		Steps.passFirstLaunch(true);
		try (SlowBooks slow = new SlowBooks()) {
			// Only a link is handed in; the app names the book after the file, "slow.epub".
			final ActivityController<MainScrollableTabActivity> main = handLink(slow.link("slow.epub"));
			final NetBookDownLoadService service = runStartedServices(null).get();
			final File part = new File(SDCardIO.getNativeBookTempEpubFilePath("slow.epub"));
			final ShadowNotificationManager notifications = shadowOf((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE));
			// One notification plus a non-empty partial file shows the download is in flight and
			// blocked.
			waitFor(() -> notifications.size() == 1 && part.length() > 0);
			// the user taps the notification: the main screen gets it as a new intent
			main.newIntent(shadowOf(notifications.getAllNotifications().get(0).contentIntent).getSavedIntent());
			ShadowLooper.idleMainLooper();
			assertTrue(ShadowToast.showedToast("slow.epub" + service.getString(R.string.download_cancel)));
			// Releasing the server lets the interrupted response end so the service can stop.
			slow.release.countDown();
			waitFor(() -> shadowOf(service).isStoppedBySelf());
			// The cancelled download leaves no file in the temporary directory.
			assertEquals(0, part.getParentFile().list().length);
			assertEquals(null, book("slow.epub"));
			assertEquals(0, notifications.size());
		}
	}

	@Test
	public void downloadPercentIsRightPastTwentyOneMegabytes() throws Exception {
		// 27000000 of 30000000 bytes is 90%. 27000000 × 100 is 2700000000, above the int maximum
		// 2147483647, so the percent stays right only if the product does not overflow, which
		// happens from about 21.47 million bytes.
		try (SlowBooks big = new SlowBooks(30000000, 27000000)) {
			final Activity catalogue = openCatalogue(big.link("catalog.atom"));
			waitFor(() -> entries(catalogue).equals(Arrays.asList("Big Book")));
			entryList(catalogue).performItemClick(entryList(catalogue).getChildAt(0), 0, 0);
			final Activity details = AppStart.follow(catalogue);
			details.findViewById(R.id.NetBookDownLoadButton).performClick();
			// The percent label in the progress dialog.
			final TextView percent = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.progress);
			final NetBookDownLoadService service = runStartedServices(null).get();
			final NotificationManager notifications = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
			waitFor(() -> "90%".equals(percent.getText().toString()));
			// The notification's remote views are inflated to read the percent shown there.
			final View shown = shadowOf(notifications).getAllNotifications().get(0).contentView.apply(service, null);
			assertEquals("90%", ((TextView) shown.findViewById(R.id.progress)).getText().toString());
			big.release.countDown();
			waitFor(() -> shadowOf(service).isStoppedBySelf());
		}
	}

	@Test
	public void cardOutStopsTheDownloads() throws Exception {
		Steps.passFirstLaunch(true);
		try (SlowBooks slow = new SlowBooks()) {
			handLink(slow.link("first.epub"));
			final ServiceController<NetBookDownLoadService> service = runStartedServices(null);
			// The first book's request has reached the server, so it is the one in flight.
			waitFor(() -> slow.asked.size() == 1);
			handLink(slow.link("second.epub"));
			// The second start goes to the same service, where it waits behind the first.
			runStartedServices(service);
			ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
			// The card's state is set first, then the unmount broadcast the service listens for.
			RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_MEDIA_UNMOUNTED, Uri.fromFile(Environment.getExternalStorageDirectory())));
			ShadowLooper.idleMainLooper();
			// The service stops itself and tells the user the card is not available.
			assertTrue(shadowOf(service.get()).isStoppedBySelf());
			assertEquals(service.get().getString(R.string.sdcard_not_available), ShadowToast.getTextOfLatestToast());
			service.destroy();
			// the book in flight ends; the queued one is never fetched
			slow.release.countDown();
			// After release the in-flight book finishes and gets a record.
			waitFor(() -> book("first.epub") != null);
			// Gives a queued request time to reach the server if one were still made.
			Thread.sleep(300);
			// Only the first book was ever asked for.
			assertEquals(Arrays.asList("/first.epub"), slow.asked);
		}
	}

	@Test
	public void httpLinkToAnEpubDownloadsToTheShelf() throws Exception {
		Steps.passFirstLaunch(true);
		// A direct EPUB link is downloaded without the catalogue screens.
		handLink(base + "/books/lighthouse.epub");
		final NetBookDownLoadService service = runStartedServices(null).get();
		waitFor(() -> shadowOf(service).isStoppedBySelf());
		final BookInfo book = book("lighthouse.epub");
		assertTrue(book.getIsBookOnShelf());
		assertEquals(2117, new File(book.getBookDirPath()).length());
		// The book is named after the link's file name.
		assertTrue(DatabaseManager.getInstance(service).queryBooksByCategoryName("All").stream().anyMatch(b -> b.getBookName().equals("lighthouse.epub")));
	}

	@Test
	public void withoutNetworkTheScreensSaySo() throws Exception {
		// This also sets online and sites, used at the end of the test.
		final Activity catalogue = openStubCatalogue();
		waitFor(() -> entries(catalogue).equals(ROOT));
		entryList(catalogue).performItemClick(entryList(catalogue).getChildAt(1), 1, 1);
		final Activity details = AppStart.follow(catalogue);
		// Drained so that getNextStartedService below only sees starts made after the network
		// goes.
		runStartedServices(null); // the screen's query for a running download of its book
		final String noNetwork = details.getString(R.string.dlg_msg_network);
		// the network goes
		shadowOf((ConnectivityManager) details.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		// Losing the active network and broadcasting the change makes the details screen show its
		// dialog.
		details.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		ShadowLooper.idleMainLooper();
		assertEquals(noNetwork, shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
		ShadowDialog.getLatestDialog().dismiss();
		details.findViewById(R.id.NetBookDownLoadButton).performClick();
		// A download tried offline shows the same message.
		assertEquals(noNetwork, shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
		// The refused download queued no service start.
		assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
		// a catalogue opened now
		sites.performItemClick(sites.getChildAt(2), 2, 2);
		final Activity offline = AppStart.follow(online);
		assertTrue(offline instanceof NetCategoryActivity);
		assertEquals(noNetwork, shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
	}

	@Test
	public void paidEntryOfTheNextPageOffersSampleAndBuy() throws Exception {
		final Activity catalogue = openStubCatalogue();
		waitFor(() -> entries(catalogue).equals(ROOT));
		final ListView list = entryList(catalogue);
		// Row 2, the paid entry, comes from the next page.
		list.performItemClick(list.getChildAt(2), 2, 2);
		final Activity details = AppStart.follow(catalogue);
		assertEquals("The Small Lighthouse, Illustrated", text(details, R.id.NetBookNameTextView));
		assertEquals("1.99 USD", text(details, R.id.NetBookPriceTextView));
		// For a paid book the download button offers the sample.
		assertEquals(details.getString(R.string.sample), text(details, R.id.NetBookDownLoadButton));
		final View buy = details.findViewById(R.id.NetBookBuyButton);
		assertEquals(View.VISIBLE, buy.getVisibility());
		buy.performClick();
		final Intent browser = shadowOf(details).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		// The buy link opens in a browser with a ref query added.
		assertEquals(base + "/buy.html?ref=LaputaReader", browser.getDataString());
	}

	@Test
	public void failedDownloadIsReportedWithoutLeftovers() throws Exception {
		Steps.passFirstLaunch(true);
		// A book the local server does not have.
		handLink(base + "/books/missing.epub");
		final NetBookDownLoadService service = runStartedServices(null).get();
		waitFor(() -> shadowOf(service).isStoppedBySelf());
		assertTrue(ShadowToast.showedToast("missing.epub" + service.getString(R.string.download_failed)));
		// A failed download leaves no temporary file and no record.
		assertFalse(new File(SDCardIO.getNativeBookTempEpubFilePath("missing.epub")).exists());
		assertEquals(null, book("missing.epub"));

		// a book that ends before the length its server gave
		final HttpServer cut = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		cut.createContext("/", ex -> {
			// Declares 4096 bytes but sends only 1024, so the client sees the body end early.
			ex.sendResponseHeaders(200, 4096);
			ex.getResponseBody().write(new byte[1024]);
			ex.close();
		});
		cut.start();
		try {
			handLink("http://127.0.0.1:" + cut.getAddress().getPort() + "/cut.epub");
			final NetBookDownLoadService again = runStartedServices(null).get();
			waitFor(() -> shadowOf(again).isStoppedBySelf());
			// The same failure string, read through the first service.
			assertTrue(ShadowToast.showedToast("cut.epub" + service.getString(R.string.download_failed)));
			assertEquals(null, book("cut.epub"));
			// The short body is not saved as a finished book.
			assertFalse(new File(SDCardIO.getNativeBookEpubFilePath("cut.epub")).exists());
		} finally {
			cut.stop(0);
		}
	}

	static AlertDialog contextMenu(ListView list, int position) {
		// A long click opens the row's context menu, shown as a dialog once the main looper runs.
		list.getChildAt(position).performLongClick();
		ShadowLooper.idleMainLooper();
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}
}
