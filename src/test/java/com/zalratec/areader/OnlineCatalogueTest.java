package com.zalratec.areader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zalratec.laputa.client.ui.MainScrollableTabActivity;
import com.zalratec.laputa.client.ui.ebookonline.EBookOnlineActivity;
import com.zalratec.laputa.client.ui.ebookonline.NetCategoryActivity;
import com.zalratec.laputa.model.netdata.NetCategoryInfo;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import stubserver.CatalogueServer;

/** The online catalogue's jobs, from the app's start, against the catalogue stand-in on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OnlineCatalogueTest {
	private CatalogueServer server;
	private String base;

	@Before
	public void startServer() throws Exception {
		server = new CatalogueServer(Paths.get("stubs/catalogue"));
		final int port = server.start(0);
		base = "http://127.0.0.1:" + port;
		// the daily-recommendation fetch names an outside host: route it to the stand-in (it answers 404)
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port));
	}

	@After
	public void stopServer() {
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		server.stop();
	}

	static void waitFor(BooleanSupplier done) throws InterruptedException {
		final long end = System.currentTimeMillis() + 10000;
		while (true) {
			ShadowLooper.idleMainLooper();
			if (done.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				fail("timed out");
			Thread.sleep(20);
		}
	}

	/** A new user passes the first-launch pages and opens the online screen from the shelf. */
	static Activity openOnline() throws Exception {
		final Activity first = AppStart.launch(true);
		first.findViewById(R.id.LicenseNextStepButton).performClick();
		first.findViewById(R.id.SubscriptionSkipButton).performClick();
		final MainScrollableTabActivity main = (MainScrollableTabActivity) AppStart.follow(first);
		final Activity shelf = main.getLocalActivityManager().getCurrentActivity();
		shelf.findViewById(R.id.ButtonJumpToEbookOnline).performClick();
		return AppStart.follow(shelf);
	}

	/** The first time: check feedbooks, confirm. */
	static ListView chooseSites(Activity online) throws Exception {
		((CheckBox) online.findViewById(R.id.feedbooksCheckbox)).setChecked(true);
		online.findViewById(R.id.EpubwebsiteConfirm).performClick();
		final ListView list = (ListView) online.findViewById(R.id.EpubWebsitListView);
		waitFor(() -> list.getAdapter() != null && list.getChildCount() == list.getAdapter().getCount());
		return list;
	}

	static List<String> siteNames(ListView list) {
		final List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++)
			names.add(((TextView) list.getChildAt(i).findViewById(R.id.WebsiteNameTextView)).getText().toString());
		return names;
	}

	/** Menu "custom catalog", fill the dialog, confirm; answers the dialog. */
	static AlertDialog addCatalogue(Activity online, String name, String address) {
		shadowOf(online).clickMenuItem(R.id.menu_id_custom_catalog);
		final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.WebsiteNameEditText)).setText(name);
		((EditText) dialog.findViewById(R.id.WebsiteUriEditText)).setText(address);
		((EditText) dialog.findViewById(R.id.WebsiteSummaryEditText)).setText("Stand-in");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		return dialog;
	}

	/** The user's catalogue added in the online screen, opened from its list. */
	Activity openStubCatalogue() throws Exception {
		final Activity online = openOnline();
		final ListView sites = chooseSites(online);
		addCatalogue(online, "Stub", base + "/catalog.atom");
		waitFor(() -> sites.getChildCount() == 3);
		sites.performItemClick(sites.getChildAt(2), 2, 2);
		final Activity catalogue = AppStart.follow(online);
		assertTrue(catalogue instanceof NetCategoryActivity);
		return catalogue;
	}

	static ListView entryList(Activity catalogue) {
		return (ListView) catalogue.findViewById(R.id.NetCategory_MainListView);
	}

	static List<String> entries(Activity catalogue) {
		ListAdapter adapter = entryList(catalogue).getAdapter();
		if (adapter instanceof HeaderViewListAdapter)
			adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
		final List<String> titles = new ArrayList<String>();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++)
			titles.add(((NetCategoryInfo) adapter.getItem(i)).getTitle());
		return titles;
	}

	static final List<String> ROOT = Arrays.asList("Fiction", "The Small Lighthouse", "The Small Lighthouse, Illustrated");

	static Bitmap shown(View row, int imageId) {
		final Drawable d = ((ImageView) row.findViewById(imageId)).getDrawable();
		return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : null;
	}

	@Test
	public void job1_onlineScreenFromShelfFirstTimeChoosesSites() throws Exception {
		final Activity online = openOnline();
		assertTrue(online instanceof EBookOnlineActivity);
		assertEquals(View.VISIBLE, online.findViewById(R.id.EpubwebsiteSetting).getVisibility());
		assertEquals(View.GONE, online.findViewById(R.id.EpubWebsiteOnline).getVisibility());
		final ListView list = chooseSites(online);
		assertEquals(View.VISIBLE, online.findViewById(R.id.EpubWebsiteOnline).getVisibility());
		assertEquals(Arrays.asList("Public Domain Books", "Original Books"), siteNames(list));
	}

	@Test
	public void job2_addEditDeleteCatalogue() throws Exception {
		final Activity online = openOnline();
		final ListView list = chooseSites(online);
		addCatalogue(online, "  ", base + "/catalog.atom");
		assertEquals(online.getString(R.string.toast_empty_input), ShadowToast.getTextOfLatestToast());
		addCatalogue(online, "Stub", base + "/catalog.atom");
		waitFor(() -> list.getChildCount() == 3);
		addCatalogue(online, "Stub", base + "/other.atom");
		assertEquals(online.getString(R.string.toas_exist_item), ShadowToast.getTextOfLatestToast());
		addCatalogue(online, "Bad", "not an address");
		assertEquals(online.getString(R.string.fault_website_string), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle());
		assertEquals(3, list.getAdapter().getCount());

		// the built-in ones can't be edited or deleted
		AlertDialog menu = contextMenu(list, 0);
		assertFalse(menu.getListView().getChildAt(0).isEnabled());
		assertFalse(menu.getListView().getChildAt(1).isEnabled());
		menu.dismiss();
		// edit the added one
		menu = contextMenu(list, 2);
		assertTrue(menu.getListView().getChildAt(1).isEnabled());
		menu.getListView().performItemClick(menu.getListView().getChildAt(1), 1, 1);
		ShadowLooper.idleMainLooper();
		final AlertDialog edit = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(base + "/catalog.atom", ((EditText) edit.findViewById(R.id.WebsiteUriEditText)).getText().toString());
		((EditText) edit.findViewById(R.id.WebsiteNameEditText)).setText("Stub Two");
		edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> siteNames(list).contains("Stub Two"));
		// and delete it
		menu = contextMenu(list, 2);
		menu.getListView().performItemClick(menu.getListView().getChildAt(0), 0, 0);
		waitFor(() -> list.getChildCount() == 2);
		assertEquals(Arrays.asList("Public Domain Books", "Original Books"), siteNames(list));
	}

	@Test
	public void job3_browseLevelsBackAndNextPage() throws Exception {
		final Activity catalogue = openStubCatalogue();
		final ListView list = entryList(catalogue);
		// the first page, then the next one once the end of the list is reached (here: at once)
		waitFor(() -> entries(catalogue).equals(ROOT));
		final Bitmap cover = BitmapFactory.decodeFile("stubs/catalogue/covers/lighthouse.png");
		waitFor(() -> list.getChildCount() > 1 && cover.sameAs(shown(list.getChildAt(1), R.id.NetCatefgory_ImageView)));
		// a navigation entry opens the next level
		list.performItemClick(list.getChildAt(0), 0, 0);
		waitFor(() -> entries(catalogue).equals(Arrays.asList("The Small Lighthouse")));
		// back: the level before, then out
		catalogue.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		waitFor(() -> entries(catalogue).equals(ROOT));
		assertFalse(catalogue.isFinishing());
		catalogue.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		waitFor(catalogue::isFinishing);
	}

	static AlertDialog contextMenu(ListView list, int position) {
		list.getChildAt(position).performLongClick();
		ShadowLooper.idleMainLooper();
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}
}
