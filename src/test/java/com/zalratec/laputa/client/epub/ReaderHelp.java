package com.zalratec.laputa.client.epub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.speech.tts.TextToSpeech;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;

import com.zalratec.areader.AppStart;
import com.zalratec.areader.R;
import com.zalratec.laputa.client.business.INativeBookImportListener;
import com.zalratec.laputa.client.business.impl.LibBookImportManager;
import com.zalratec.laputa.client.ui.MainScrollableTabActivity;
import com.zalratec.laputa.model.NativeDirInfo;
import com.zalratec.laputa.model.NativeFileInfo;

import com.shoushuo.android.tts.TtsService;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

/** A new user's way to the reading screen, and touches on it. */
public class ReaderHelp {
	/**
	 * Puts a TXT book on the card, imports it as the import screen does, and opens it from the shelf.
	 * The host's part: the outside read-aloud app is installed (its service is the stand-in) or not
	 * (binding fails), and the speech engine answers the reader's voice-data check.
	 */
	static FBReader openBook(String text, boolean chineseApp) throws Exception {
		final Intent bind = new Intent("com.shoushuo.android.tts.intent.action.InvokeTts").setPackage("com.shoushuo.android.tts");
		if (chineseApp) {
			Shadows.shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
					new ComponentName("com.shoushuo.android.tts", TtsService.class.getName()),
					Robolectric.setupService(TtsService.class).onBind(bind));
		} else {
			Shadows.shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable(bind.getAction());
		}
		final LibBookImportManager importer = LibBookImportManager.getInstance(RuntimeEnvironment.getApplication());
		final NativeDirInfo[] listed = new NativeDirInfo[1];
		importer.setNativeBookScanListener(new INativeBookImportListener() {
			public void onImportSumbit(NativeFileInfo info) {}
			public void OnSubmitImportBookComplete(NativeDirInfo dir, int count) {}
			public void OnScanComplete(NativeDirInfo dir, boolean isUpdate) { listed[0] = dir; }
			public void OnScanBegin(String dir) {}
			public void OnScanCancel() {}
		});
		importer.openRootDir();
		// the card's root, as the import screen lists it
		try (FileOutputStream out = new FileOutputStream(new File(importer.getCurrentDir(), "story.txt"))) {
			out.write(text.getBytes("UTF-8"));
		}
		importer.openRootDir();
		for (NativeFileInfo info : listed[0].getSubFileList()) {
			if (info.getFileName().equals("story.txt")) {
				importer.addOperatedBookInfo(info);
			}
		}
		importer.submitOperatedBookInfo();

		final Activity first = AppStart.launch(true);
		first.findViewById(R.id.LicenseNextStepButton).performClick();
		first.findViewById(R.id.SubscriptionSkipButton).performClick();
		final MainScrollableTabActivity main = (MainScrollableTabActivity) AppStart.follow(first);
		final Activity shelf = main.getLocalActivityManager().getCurrentActivity();
		final AdapterView<?> books = (AdapterView<?>) shelf.findViewById(R.id.gridview);
		ShadowLooper.idleMainLooper();
		final View cell = books.getChildAt(0);
		books.performItemClick(cell, 0, books.getItemIdAtPosition(0));
		ShadowLooper.idleMainLooper();
		// the shelf asks for the reader; the reader's own voice-data check is answered below
		Intent open = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		if (open == null) {
			open = Shadows.shadowOf(shelf).getNextStartedActivity();
		}
		final FBReader reader = Robolectric.buildActivity(FBReader.class, open).setup().get();
		for (int i = 0; i < 1000 && !reader.mIsBookLoaded; ++i) {
			Thread.sleep(10);
			ShadowLooper.idleMainLooper();
		}
		assertTrue(reader.mIsBookLoaded);
		ShadowLooper.idleMainLooper();
		final Intent check = Shadows.shadowOf(reader).getNextStartedActivityForResult().intent;
		assertEquals(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA, check.getAction());
		Shadows.shadowOf(reader).receiveResult(check, TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, null);
		show(reader);
		return reader;
	}

	/** Draws the screen, as the device shows it. */
	static void show(Activity activity) {
		ShadowLooper.idleMainLooper();
		final View root = activity.getWindow().getDecorView();
		root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
	}

	/** A touch on the view at (x, y). */
	static void touch(View view, int action, float x, float y) {
		final MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	/** Long-presses the word at (x, y) and drags to (toX, y): the reading widget selects the words. */
	static void select(FBReader reader, float x, float y, float toX) {
		final View widget = reader.findViewById(R.id.main_view);
		touch(widget, MotionEvent.ACTION_DOWN, x, y);
		ShadowLooper.idleMainLooper(ViewConfiguration.getLongPressTimeout() + 100, TimeUnit.MILLISECONDS);
		if (toX != x) {
			touch(widget, MotionEvent.ACTION_MOVE, toX, y);
		}
		touch(widget, MotionEvent.ACTION_UP, toX, y);
		ShadowLooper.idleMainLooper();
	}

	/** Taps one of the selection menu's buttons; the main looper is not run after. */
	static void tapMenu(FBReader reader, int id) {
		final View button = reader.findViewById(R.id.selection_menu).findViewById(id);
		touch(button, MotionEvent.ACTION_DOWN, 1, 1);
		touch(button, MotionEvent.ACTION_UP, 1, 1);
	}

	/** Taps the reading widget at (x, y); the main looper is not run after. */
	static void tap(FBReader reader, float x, float y) {
		final View widget = reader.findViewById(R.id.main_view);
		touch(widget, MotionEvent.ACTION_DOWN, x, y);
		touch(widget, MotionEvent.ACTION_UP, x, y);
	}
}
