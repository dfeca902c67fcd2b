/*
 * Tests that the main screen, started while external storage is unmounted, asks for
 * SdcardUnmountedDialogActivity with startActivityForResult. It also tests that the dialog
 * finishes with RESULT_OK once a media-mounted broadcast arrives.
 */
package com.zalratec.laputa.client.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import org.geometerplus.zlibrary.ui.android.library.ZLAndroidApplication;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(application = ZLAndroidApplication.class)
public class SdcardUnmountedDialogActivityTest {
	@Test
	public void missingCardShowsTheDialogUntilTheCardIsMounted() {
		// The state is set before the main activity is built, because the request is already made
		// during setup.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		MainScrollableTabActivity main = Robolectric.buildActivity(MainScrollableTabActivity.class).setup().get();
		Intent shown = Shadows.shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(SdcardUnmountedDialogActivity.class.getName(), shown.getComponent().getClassName());

		// The dialog is built from the exact intent the main screen sent.
		SdcardUnmountedDialogActivity dialog = Robolectric.buildActivity(SdcardUnmountedDialogActivity.class, shown)
				.setup().get();
		RuntimeEnvironment.getApplication().sendBroadcast(
				new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file:///sdcard")));
		// The broadcast is delivered only when the main looper runs its queued work.
		ShadowLooper.idleMainLooper();
		assertTrue(dialog.isFinishing());
		assertEquals(Activity.RESULT_OK, Shadows.shadowOf(dialog).getResultCode());
	}
}
