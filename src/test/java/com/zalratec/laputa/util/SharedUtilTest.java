/*
 * Covers the string and file-name helpers in StringUtil, URL encoding and file download in
 * HttpClient, and NetworkStatusWatcher's reaction to a lost connection. The download test gets its
 * answers from a local JDK HttpServer. The watcher test removes the active network in
 * Robolectric's ConnectivityManager, broadcasts the change and idles the main looper, so the
 * listener runs before the check.
 */
package com.zalratec.laputa.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.zalratec.laputa.util.network.NetworkStatusWatcher;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class SharedUtilTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void fileNameRulesKeepPathsAndNulls() {
		// Only the colon is replaced, with an underscore; slashes survive, so the path keeps its
		// folders.
		assertEquals("/sdcard/LaputaBooks/a_b/a_b.epub", StringUtil.checkFileName("/sdcard/LaputaBooks/a:b/a:b.epub"));
		assertNull(StringUtil.checkFileName(null));
		assertFalse(StringUtil.isContainIllegalChars("/sdcard/Import/Alice.epub"));
		assertTrue(StringUtil.isContainIllegalChars("Who?"));
		// The external-file check counts a slash as illegal, unlike isContainIllegalChars above.
		assertTrue(StringUtil.isContainIlligalCharsForExternalFile("a/b"));
		// Illegal characters are dropped rather than replaced: "A/B: C?" loses '/', ':' and '?' to
		// give "AB C".
		assertEquals("AB C", StringUtil.clearIllegalChars("A/B: C?"));
		assertNull(StringUtil.clearIllegalChars(null));
		assertEquals("Alice", StringUtil.getFileName("/sdcard/Import/Alice.epub"));
	}

	@Test
	public void stringRules() throws Exception {
		assertTrue(StringUtil.stringCompareSafely(null, null));
		assertFalse(StringUtil.stringCompareSafely(null, "a"));
		assertEquals("website_name", StringUtil.FormatStringFromDB("website_name"));
		// A round trip through the database forms gives back the apostrophe unchanged.
		assertEquals("O'Neil", StringUtil.FormatStringFromDB(StringUtil.FormatStringToDB("O'Neil")));
		assertEquals("书 x", StringUtil.convertInputStreamToString(new ByteArrayInputStream("书 x".getBytes("UTF-8"))));
		assertEquals("http://h/b?id=1&zoom=1'", StringUtil.htmldecode("http://h/b?id=1&amp;zoom=1&#39;"));
	}

	@Test
	public void encodeUrlEscapesOnlyWhatMustBe() {
		// Only the UTF-8 bytes of 书 (E4 B9 A6) and the space become escapes; the plus sign, the
		// existing %41, the port and the fragment stay as written.
		assertEquals("http://h.example:80/feeds?q=%E4%B9%A6+b%20c&x=%41#f",
				HttpClient.encodeUrlString("http://h.example:80/feeds?q=书+b c&x=%41#f"));
	}

	@Test
	public void downloadFileSavesBodyOrFails() throws Exception {
		// Port 0 takes any free port, which is read back through getAddress() below.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			byte[] body = "IMG".getBytes();
			ex.sendResponseHeaders(ex.getRequestURI().getPath().equals("/a.png") ? 200 : 404, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		server.start();
		try {
			String base = "http://127.0.0.1:" + server.getAddress().getPort();
			// The cache folder does not exist yet, so a successful download has to create it.
			File dest = new File(tmp.getRoot(), "cache/a.png");
			assertTrue(HttpClient.downloadFile(base + "/a.png", dest));
			assertEquals("IMG", new String(Files.readAllBytes(dest.toPath())));
			// The server sends the same body with a 404 status, and that must count as failure.
			assertFalse(HttpClient.downloadFile(base + "/missing.png", new File(tmp.getRoot(), "b.png")));
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void watcherReportsLostNetwork() {
		Application app = RuntimeEnvironment.getApplication();
		// A one-element array lets the lambda store the last reported state.
		final Boolean[] seen = new Boolean[1];
		NetworkStatusWatcher watcher = new NetworkStatusWatcher();
		watcher.setStatusListener(available -> seen[0] = available);
		watcher.register(app);
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Boolean.FALSE, seen[0]);
		assertFalse(watcher.scanNetwork(app));
		watcher.unregister(app);
		// A second unregister is expected to pass without an exception.
		watcher.unregister(app);
	}
}
