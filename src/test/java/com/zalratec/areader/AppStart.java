/*
 * Drives the app's start the way the device would. It sets whether external storage is mounted,
 * builds the first-launch activity, then keeps building whichever activity was last asked for
 * until no start request is left, so callers get the screen the user would end on. The other test
 * classes reuse launch, follow and savePicture, and start runs the whole path and writes a PNG of
 * the final screen.
 */
package com.zalratec.areader;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;

import com.zalratec.books.laputa.ui.ActivityFirstLaunch;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The host's part: starts the manifest's launcher with a card in the slot, follows the activities
 * it starts, and saves a picture of the screen it ends on as target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
	/** Starts the launcher and each activity started after it; answers the last one. */
	public static Activity launch(boolean cardMounted) throws Exception {
		// The storage state is set before anything is built, so it is already in place while the
		// first activity goes through setup.
		ShadowEnvironment.setExternalStorageState(cardMounted ? Environment.MEDIA_MOUNTED : Environment.MEDIA_REMOVED);
		return follow(Robolectric.buildActivity(ActivityFirstLaunch.class).setup().get());
	}

	/** Starts each activity started after the given one, as the host does; answers the last one. */
	public static Activity follow(Activity activity) throws Exception {
		// Posted main-thread work runs first, so a start requested from a posted task is recorded
		// before the queues are read.
		ShadowLooper.idleMainLooper();
		Intent next;
		// Start requests may be recorded on the application or on the current activity, so both
		// are read; the loop ends only when both are empty.
		while ((next = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null
				|| (next = Shadows.shadowOf(activity).getNextStartedActivity()) != null) {
			// The intent's component class is loaded and narrowed with asSubclass, which throws
			// ClassCastException if the named class is not an Activity.
			final Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
			// The new activity is built from the intent itself, so it sees the action, data and
			// extras it was started with.
			activity = Robolectric.buildActivity(type, next).setup().get();
			ShadowLooper.idleMainLooper();
		}
		return activity;
	}

	/** Draws the activity's window into a picture file. */
	public static void savePicture(Activity activity, String path) throws Exception {
		try (FileOutputStream out = new FileOutputStream(path)) {
			// PNG is lossless, so the quality value 100 has no effect.
			Steps.draw(activity).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	@Test
	public void start() throws Exception {
		final Activity screen = launch(true);
		savePicture(screen, "target/start-screen.png");
		System.out.println("The app started and shows " + screen.getClass().getName() + " (picture: target/start-screen.png)");
	}
}
