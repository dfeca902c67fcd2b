/*
 * Drives the app the way a user and the Android host would, for the other tests to share. A fresh
 * launch is clicked through its first pages, and the read-aloud app's binding is wired into
 * Robolectric's application shadow. Started activities are built from the intents their starters
 * recorded, and background work is awaited by idling the main looper in a polling loop. Files are
 * written under Environment's external storage directory, which TestApplication points at one
 * folder, and epub builds the book bytes that card writes there.
 */
package com.zalratec.areader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.view.View;

import com.shoushuo.android.tts.TtsService;
import com.zalratec.books.laputa.ui.ActivityFirstLaunch;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.geometerplus.fbreader.formats.BookReadingTest;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

/**
 * Steps the app's tests share: a new user's first launch, the outside read-aloud app, the wait for
 * background work, the screen drawn, files on the card.
 */
public final class Steps {
	/** A new user passes the first-launch pages (accept, skip the newsletter); answers the screen the app goes on to. */
	public static Activity passFirstLaunch(boolean cardMounted) throws Exception {
		final Activity first = AppStart.launch(cardMounted);
		assertTrue(first instanceof ActivityFirstLaunch);
		// Accept comes first, then skip; AppStart.follow then builds whatever screen the
		// first-launch activity went on to start.
		first.findViewById(R.id.LicenseNextStepButton).performClick();
		first.findViewById(R.id.SubscriptionSkipButton).performClick();
		return AppStart.follow(first);
	}

	/** The host's part: the outside read-aloud app is installed (its service is the stand-in) or not (binding fails). */
	public static void readAloudApp(boolean installed) {
		// The same intent, with action and package, is both the key for the stubbed binding and
		// the argument to onBind, so a bindService call with an equal intent gets that binder.
		final Intent bind = new Intent("com.shoushuo.android.tts.intent.action.InvokeTts").setPackage("com.shoushuo.android.tts");
		if (installed) {
			Shadows.shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
					new ComponentName("com.shoushuo.android.tts", TtsService.class.getName()),
					Robolectric.setupService(TtsService.class).onBind(bind));
		} else {
			// Declared by action only, so a bind request carrying this action fails.
			Shadows.shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable(bind.getAction());
		}
	}

	/** Runs the main looper until the condition holds (background threads are real); fails after 10 s. */
	public static void waitFor(BooleanSupplier done) throws Exception {
		// The deadline is fixed before the first check. Each round sleeps 20 ms so the real
		// background threads can move on, then runs the main-thread work they posted, so a 10000
		// ms limit allows at most about 500 rounds.
		final long end = System.currentTimeMillis() + 10000;
		// Idled once before the first check, so a condition already met by queued main-thread work
		// passes without any sleep.
		ShadowLooper.idleMainLooper();
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
			ShadowLooper.idleMainLooper();
		}
	}

	/** Starts the activity the given one started, which must be of the given class, as the host does. */
	public static <T extends Activity> T started(Activity from, Class<T> type) {
		// Idling first lets the starting activity post its startActivity; getNextStartedActivity
		// consumes the recorded intent, so each call takes the next one.
		ShadowLooper.idleMainLooper();
		final Intent intent = Shadows.shadowOf(from).getNextStartedActivity();
		assertNotNull(intent);
		assertEquals(type.getName(), intent.getComponent().getClassName());
		// setup drives the activity through create, start and resume, and the intent passed in is
		// what the new activity's getIntent returns.
		final T activity = Robolectric.buildActivity(type, intent).setup().get();
		ShadowLooper.idleMainLooper();
		return activity;
	}

	/** Draws the activity's screen; answers the picture. */
	public static Bitmap draw(Activity activity) {
		final View root = activity.getWindow().getDecorView();
		// A view not yet laid out has width or height 0, which createBitmap rejects; clamping to 1
		// gives a 1×1 picture instead.
		final Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		return bitmap;
	}

	/** A file on the card, at the path below its root. */
	public static File card(String path, byte[] data) throws Exception {
		final File file = new File(Environment.getExternalStorageDirectory(), path);
		// Makes the missing folders below the card root so a nested path can be written;
		// Files.write replaces a file already there.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), data);
		return file;
	}

	/** A small EPUB book of one chapter with the title and author. */
	public static byte[] epub(String title, String author) throws Exception {
		// Each pair is an entry name and its text: mimetype leads, and content.opf declares the
		// one chapter c.html in its spine. The title and author are pasted into the XML as they
		// are, so they must not hold markup characters.
		return BookReadingTest.epub(new String[][] {
			{ "mimetype", "application/epub+zip" },
			{ "META-INF/container.xml", "<?xml version=\"1.0\"?><container version=\"1.0\" xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\"><rootfiles><rootfile full-path=\"content.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles></container>" },
			{ "content.opf", "<?xml version=\"1.0\"?><package xmlns=\"http://www.idpf.org/2007/opf\" version=\"2.0\"><metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><dc:title>" + title + "</dc:title><dc:creator>" + author + "</dc:creator></metadata><manifest><item id=\"c\" href=\"c.html\" media-type=\"application/xhtml+xml\"/></manifest><spine><itemref idref=\"c\"/></spine></package>" },
			{ "c.html", "<html><body><p>Hello</p></body></html>" } });
	}
}
