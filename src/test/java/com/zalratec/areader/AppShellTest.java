package com.zalratec.areader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.text.Layout;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.TextView;

import com.zalratec.books.laputa.ui.ActivityFirstLaunch;
import com.zalratec.laputa.client.ui.MainScrollableTabActivity;
import com.zalratec.laputa.client.ui.NewsletterMainActivity;

import java.util.Collections;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import stubserver.NewsletterServer;

/** The app-wide screens as a new user runs them from the app's start. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppShellTest {
	private NewsletterServer server;

	@Before
	public void startServer() throws Exception {
		server = new NewsletterServer();
		System.setProperty("dormerex.server", "http://127.0.0.1:" + server.start(0));
	}

	@After
	public void stopServer() {
		server.stop();
		System.clearProperty("dormerex.server");
	}

	static void waitFor(BooleanSupplier done) throws Exception {
		final long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
	}

	/** A new user accepts the license; answers the first-launch screen on its newsletter page. */
	static Activity newsletterPage() throws Exception {
		final Activity first = AppStart.launch(true);
		first.findViewById(R.id.LicenseNextStepButton).performClick();
		return first;
	}

	static Activity mainScreen() throws Exception {
		final Activity first = newsletterPage();
		first.findViewById(R.id.SubscriptionSkipButton).performClick();
		return AppStart.follow(first);
	}

	/** Types the address, taps the button; answers the toast it brings once the screen is done. */
	static String subscribe(Activity screen, int field, int button, String address, BooleanSupplier done) throws Exception {
		ShadowToast.reset();
		((EditText) screen.findViewById(field)).setText(address);
		screen.findViewById(button).performClick();
		waitFor(done);
		return ShadowToast.getTextOfLatestToast();
	}

	/** Taps the right part of the text's last letter; answers the page the tap opened. */
	static String tapLastLetter(Activity screen, int id) {
		final TextView view = (TextView) screen.findViewById(id);
		final Layout layout = view.getLayout();
		final int last = view.getText().length() - 1;
		final int line = layout.getLineForOffset(last);
		final float x = view.getTotalPaddingLeft() + (layout.getPrimaryHorizontal(last) + 3 * layout.getLineRight(line)) / 4;
		final float y = view.getTotalPaddingTop() + (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f;
		final long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		final Intent page = shadowOf(screen).getNextStartedActivity();
		assertNotNull("the tap opened nothing", page);
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		return page.getDataString();
	}

	@Test
	public void job1_firstLaunchShowsLicenseThenNewsletterThenMain() throws Exception {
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
		assertTrue(AppStart.follow(first) instanceof MainScrollableTabActivity);
		assertTrue(first.isFinishing());
		assertEquals(MainScrollableTabActivity.class, AppStart.launch(true).getClass());
	}

	@Test
	public void job1_declineOnTheLicenseClosesTheApp() throws Exception {
		final Activity first = AppStart.launch(true);
		first.findViewById(R.id.LicenseSkipButton).performClick();
		assertTrue(first.isFinishing());
		assertNull(shadowOf(first).getNextStartedActivity());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void job2_subscribeOnTheFirstLaunchPage() throws Exception {
		final Activity first = newsletterPage();
		assertEquals("http://www.bookapp.example/service/privatepolicy.htm", tapLastLetter(first, R.id.newsletter_policy));
		assertEquals(first.getString(R.string.toast_msg_email_not_formated),
				subscribe(first, R.id.SubscriptionEmailEditText, R.id.SubscriptionConfirmButton, "reader@", () -> true));
		assertFalse(first.isFinishing());
		assertEquals(first.getString(R.string.toast_msg_subscrib_successfully),
				subscribe(first, R.id.SubscriptionEmailEditText, R.id.SubscriptionConfirmButton, "reader@example.org", first::isFinishing));
		assertEquals(Collections.singletonList("reader@example.org"), server.getAddresses());
		assertTrue(AppStart.follow(first) instanceof MainScrollableTabActivity);
	}

	@Test
	public void job2_subscribeOnTheOnlineScreensNewsletterScreen() throws Exception {
		final Activity shelf = ((MainScrollableTabActivity) mainScreen()).getLocalActivityManager().getCurrentActivity();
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
}
