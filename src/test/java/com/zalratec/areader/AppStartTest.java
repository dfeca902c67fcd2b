/*
 * Checks where the app's start leads depending on the card. With storage mounted, getting past the
 * first launch ends on the tabbed main screen whose current page is the book shelf, and a second
 * launch skips the first-launch path. Without storage, the card dialog activity is what remains.
 */
package com.zalratec.areader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.zalratec.laputa.client.ui.MainScrollableTabActivity;
import com.zalratec.laputa.client.ui.SdcardUnmountedDialogActivity;
import com.zalratec.laputa.client.ui.shelf.BookShelfActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {
	@Test
	public void withCardTheMainScreenShowsTheShelf() throws Exception {
		final Activity main = Steps.passFirstLaunch(true);
		assertTrue(main instanceof MainScrollableTabActivity);
		// The main screen hosts its pages as embedded activities, so the shelf is reached through
		// its local activity manager, not the activity stack.
		final Activity page = ((MainScrollableTabActivity) main).getLocalActivityManager().getCurrentActivity();
		assertTrue(page instanceof BookShelfActivity);
		AppStart.savePicture(main, "target/main-screen.png");
		// a later launch goes straight to the main screen
		assertEquals(MainScrollableTabActivity.class, AppStart.launch(true).getClass());
	}

	@Test
	public void withoutCardTheCardDialogShows() throws Exception {
		assertTrue(Steps.passFirstLaunch(false) instanceof SdcardUnmountedDialogActivity);
	}
}
