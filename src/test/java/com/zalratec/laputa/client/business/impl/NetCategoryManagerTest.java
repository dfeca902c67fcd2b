/*
 * Tests NetCategoryManager and its catalogue screen against a local HTTP server that serves fixed
 * Atom feeds and one HTML page. setUp starts the server on a free port, resets the shared manager
 * and records each load callback. The tests then parse a feed directly, browse it on screen, or
 * open the HTML page. Relative hrefs in the feeds resolve against base, the server's address, so
 * every expected link is built from it.
 */
package com.zalratec.laputa.client.business.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.KeyEvent;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;
import com.zalratec.areader.R;
import com.zalratec.laputa.client.ui.ebookonline.NetBookDetailActivity;
import com.zalratec.laputa.client.ui.ebookonline.NetCategoryActivity;
import com.zalratec.laputa.model.netdata.NetCategoryExtend;
import com.zalratec.laputa.model.netdata.NetCategoryInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NetCategoryManagerTest {

	/**
	 * Every feed starts with HEAD; dcterms is declared here so the book entry's language element
	 * is bound to its namespace.
	 */
	private static final String HEAD = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
			+ "<feed xmlns=\"http://www.w3.org/2005/Atom\" xmlns:dcterms=\"http://purl.org/dc/terms/\">"
			+ "<id>urn:x</id><title>Catalog</title>";

	/**
	 * Page one holds a relative next link, which against /cat/root.atom resolves to the served
	 * /cat/page2.atom. It also holds a category entry whose only link is another feed, and a book
	 * entry with an author, two categories, an escaped summary, xhtml content naming the price, an
	 * EPUB acquisition link and a thumbnail.
	 */
	private static final String PAGE1 = HEAD
			+ "<link rel=\"next\" type=\"application/atom+xml\" href=\"page2.atom\"/>"
			+ "<entry><title>Fiction</title><id>urn:f</id><summary>All fiction</summary>"
			+ "<link type=\"application/atom+xml\" href=\"/cat/fiction.atom\"/></entry>"
			+ "<entry><title>Some Title</title><id>urn:b1</id><updated>2024-01-01</updated>"
			+ "<author><name>A. Writer</name><uri>http://h/a/1</uri></author>"
			+ "<dcterms:language>en</dcterms:language>"
			+ "<category term=\"fiction\" label=\"Fiction\"/><category term=\"sf\" label=\"SF\"/>"
			+ "<summary>A book &amp; more</summary>"
			+ "<content type=\"xhtml\"><div xmlns=\"http://www.w3.org/1999/xhtml\">Price: <span>free</span></div></content>"
			+ "<link rel=\"http://opds-spec.org/acquisition\" type=\"application/epub+zip\" href=\"/books/b1.epub\"/>"
			+ "<link rel=\"http://opds-spec.org/image/thumbnail\" type=\"image/png\" href=\"/covers/b1.png\"/>"
			+ "</entry></feed>";

	/**
	 * Page two has no next link and one entry with a plain EPUB link; it also answers for the
	 * fiction sub-level, so that level shows one row.
	 */
	private static final String PAGE2 = HEAD
			+ "<entry><title>Second</title><id>urn:b2</id>"
			+ "<link type=\"application/epub+zip\" href=\"/books/b2.epub\"/></entry></feed>";

	private HttpServer server;
	private String base;
	/**
	 * Holds each callback's arguments in order (end, isAtom, url, list); htmlGoesToTheBrowser
	 * reads indexes 1 and 2.
	 */
	private final List<Object[]> calls = new ArrayList<Object[]>();
	private NetCategoryManager manager;

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system pick a free port, and base is built from the port actually bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		serve("/cat/root.atom", PAGE1, "application/atom+xml");
		serve("/cat/page2.atom", PAGE2, "application/atom+xml");
		serve("/cat/fiction.atom", PAGE2, "application/atom+xml");
		serve("/site.html", "<html></html>", "text/html");
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();

		// The manager is shared through getInstance, so its memory cache, server URL, listener and
		// authorization are reset before each test instead of being kept from the last one.
		manager = NetCategoryManager.getInstance(RuntimeEnvironment.getApplication());
		manager.cleanCategoryMemoryCache();
		manager.setServerURL(null);
		manager.setOnDataLoadListener(new NetCategoryManager.OnDataLoadListener() {
			@Override
			public void onInitLoadComplete(boolean end, boolean isAtom, String url,
					ArrayList<NetCategoryInfo> list) {
				calls.add(new Object[] { end, isAtom, url, list });
			}
		});
		manager.setAuthorization(null, null);
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	private void serve(String path, String body, String type) {
		server.createContext(path, exchange -> {
			// Encoding first makes the declared length a byte count, which differs from the
			// character count once a body holds non-ASCII text; the Content-Type header is what
			// the /site.html case changes.
			byte[] bytes = body.getBytes("UTF-8");
			exchange.getResponseHeaders().add("Content-Type", type);
			exchange.sendResponseHeaders(200, bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		});
	}

	@Test
	public void readsEntries() {
		ArrayList<NetCategoryInfo> root = manager.openCategory(base + "/cat/root.atom");

		// Two entries: the feed's next link adds no row to this result.
		assertEquals(2, root.size());
		assertEquals(base + "/cat/fiction.atom", root.get(0).getLink());
		// The category entry's only link is a feed, not an EPUB download, so its extend has none.
		assertNull(root.get(0).getCategoryExtend().getLinkDownloadEPUB());
		NetCategoryInfo book = root.get(1);
		NetCategoryExtend extend = book.getCategoryExtend();
		assertEquals("Some Title", book.getTitle());
		// The &amp; entity comes back decoded.
		assertEquals("A book & more", book.getSummary());
		assertEquals("A. Writer", extend.getBookAuthorName());
		// The categories' labels, not their terms, are joined with a comma and a space.
		assertEquals("Fiction, SF", extend.getCategory());
		assertEquals("en", extend.getLanguage());
		assertEquals(base + "/books/b1.epub", extend.getLinkDownloadEPUB());
		assertEquals(base + "/covers/b1.png", book.getIconURL());
		// The word free in the xhtml content maps to PRICE_FREE, and with no paid link in the feed
		// the default download URL remains.
		assertEquals(NetCategoryInfo.PRICE_FREE, book.getPrice());
		assertEquals(NetCategoryInfo.DEFAULT_DOWNLOAD_URL, book.getPaidLink());
	}

	private static int rows(ListView list) {
		// Footer views are counted by the adapter, so they are subtracted to count only the feed
		// rows.
		return list.getAdapter().getCount() - list.getFooterViewsCount();
	}

	/** The catalogue screen: first level with its next page, a sub-level, and BACK twice. */
	@Test
	public void screenBrowsesPagesAndLevels() {
		// AsyncTask work now runs on the calling thread as soon as it is submitted, so idling the
		// main looper is enough to see each load finish.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), NetCategoryActivity.class)
				.putExtra("keySelectedWebsite", base + "/cat/root.atom");
		NetCategoryActivity activity = Robolectric.buildActivity(NetCategoryActivity.class, intent)
				.setup().get();
		ShadowLooper.idleMainLooper();
		ListView list = activity.findViewById(R.id.NetCategory_MainListView);
		// Three rows: page one's two entries plus Second from page two, its next page.
		assertEquals(3, rows(list));

		// Position 0 is the Fiction category, which opens /cat/fiction.atom and shows its single
		// entry.
		list.performItemClick(null, 0, 0);
		ShadowLooper.idleMainLooper();
		assertEquals(1, rows(list));
		assertEquals("Second", ((NetCategoryInfo) list.getItemAtPosition(0)).getTitle());

		// BACK leaves the sub-level and restores the first level's three rows.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		ShadowLooper.idleMainLooper();
		assertEquals(3, rows(list));
		// Row 2 is Second, a book with an EPUB link, so clicking it starts the book detail screen.
		list.performItemClick(null, 2, 2);
		assertEquals(NetBookDetailActivity.class.getName(), Shadows.shadowOf(activity)
				.getNextStartedActivity().getComponent().getClassName());

		// BACK at the first level has no level left to return to and finishes the activity.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		ShadowLooper.idleMainLooper();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void htmlGoesToTheBrowser() {
		String url = base + "/site.html";
		// A text/html answer gives no category list: openCategory returns null, and the listener
		// reports isAtom false with the URL that was asked for.
		assertNull(manager.openCategory(url));
		assertEquals(false, calls.get(0)[1]);
		assertEquals(url, calls.get(0)[2]);
	}
}
