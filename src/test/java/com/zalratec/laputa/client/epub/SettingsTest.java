/*
 * Tests the reader's settings panel: font zoom, font face, line spacing, flip mode, rotation, full
 * screen, keep awake and brightness. Each setting must act at once and must be applied again when
 * the same file is reopened from the shelf. A second test covers the help screen's zoom, font and
 * flip choices and its tips page. preview draws the panel's preview text into a bitmap, so changes
 * are found by pixel comparison. fontSize reads the shared style collection's base size. screen
 * and applied group the checks that must hold both before and after the book is reopened.
 */
package com.zalratec.laputa.client.epub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.zalratec.areader.R;

import java.io.File;

import org.geometerplus.fbreader.fbreader.ColorProfile;
import org.geometerplus.zlibrary.text.view.ZLTextView;
import org.geometerplus.zlibrary.text.view.style.ZLTextStyleCollection;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsTest {
	/**
	 * Draws at the view's laid-out size, so the settings panel must be open. Results are compared
	 * with Bitmap.sameAs, which needs equal pixels.
	 */
	private static Bitmap preview(FBReader reader) {
		final View preview = reader.findViewById(R.id.PreviewTipTextView);
		final Bitmap bitmap = Bitmap.createBitmap(preview.getWidth(), preview.getHeight(), Bitmap.Config.ARGB_8888);
		preview.draw(new Canvas(bitmap));
		return bitmap;
	}

	private static String label(FBReader reader, int id) {
		return ((TextView) reader.findViewById(id)).getText().toString();
	}

	/**
	 * Read from the ZLTextStyleCollection singleton that the running reader also uses, so it shows
	 * the stored option value rather than a view's text size.
	 */
	private static int fontSize() {
		return ZLTextStyleCollection.Instance().getBaseStyle().FontSizeOption.getValue();
	}

	/** Full screen and keep awake both on or both off, as the panel shows and the window has them. */
	private static void screen(FBReader reader, boolean on) {
		assertEquals(on, ((CheckBox) reader.findViewById(R.id.FullScreenCheckBox)).isChecked());
		// Checks the real window flag as well as the checkbox, so the panel and the window must
		// agree.
		assertEquals(on, (reader.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		assertEquals(on, ((CheckBox) reader.findViewById(R.id.DiaplayAwakeCheckBox)).isChecked());
		// Keep awake is observed through the latest wake lock Robolectric's power manager handed
		// out, and whether it is still held.
		assertEquals(on, ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	/** The settings a reopened book shows and applies. */
	private static void applied(FBReader reader, int size) {
		// The expected values match the test's picks. Face option 1 is serif and spacing option 3
		// shows as 9px. Flip option 1 is mode 2, gliding. Rotation option 1 gives orientation 0,
		// landscape. Seek progress 50 gives a window brightness of 0.5.
		assertEquals(size, fontSize());
		assertEquals(reader.getString(R.string.serif), ZLTextStyleCollection.Instance().getBaseStyle().FontFamilyOption.getValue());
		assertEquals(reader.getString(R.string.serif), label(reader, R.id.FontFaceButton));
		assertEquals(9, ((ZLTextView) ZLApplication.Instance().getCurrentView()).getTextVerticalSpace());
		assertEquals("9px", label(reader, R.id.TextVspaceButton));
		assertEquals(2, reader.getCurrentFlipMode());
		assertEquals(reader.getString(R.string.gliding), label(reader, R.id.FlipPatternButton));
		assertEquals(0, reader.getRequestedOrientation());
		assertEquals(reader.getString(R.string.landscape), label(reader, R.id.RotateScreenButton));
		screen(reader, false);
		assertEquals(0.5f, reader.getWindow().getAttributes().screenBrightness, 0.001f);
		assertEquals(50, ((SeekBar) reader.findViewById(R.id.ReadBrightnessSeek)).getProgress());
	}

	/** Each setting of the panel acts, is kept and is applied when the book is opened again. */
	@Test
	public void settingsActAndAreAppliedWhenTheBookIsOpenedAgain() throws Exception {
		final File txt = Reading.txt();
		FBReader reader = Reading.read(txt);
		// Sizes are checked relative to whatever base size the book opened with.
		final int size = fontSize();
		Reading.key(reader, KeyEvent.KEYCODE_MENU);
		Reading.click(reader, R.id.btn_frame_setting);
		Bitmap shown = preview(reader);
		// Each zoom_in adds 2 to the base size: two clicks give size + 4, and one zoom_out brings
		// it back to size + 2.
		Reading.click(reader, R.id.zoom_in);
		Reading.click(reader, R.id.zoom_in);
		assertEquals(size + 4, fontSize());
		assertFalse(shown.sameAs(preview(reader)));
		shown = preview(reader);
		Reading.click(reader, R.id.zoom_out);
		assertEquals(size + 2, fontSize());
		assertFalse(shown.sameAs(preview(reader)));
		shown = preview(reader);
		// Back closes the panel before the next option is picked.
		Reading.key(reader, KeyEvent.KEYCODE_BACK);

		// font face serif, line spacing 9px, gliding, landscape
		Reading.option(reader, R.id.FontFaceButton, 1);
		Reading.key(reader, KeyEvent.KEYCODE_MENU);
		Reading.click(reader, R.id.btn_frame_setting);
		// The face change must alter the preview compared with the snapshot taken after zooming.
		assertFalse(shown.sameAs(preview(reader)));
		Reading.key(reader, KeyEvent.KEYCODE_BACK);
		// The position Reading.position(false) answers must differ after the spacing change and a
		// page turn, which shows the text was laid out again.
		final String end = Reading.position(false);
		Reading.option(reader, R.id.TextVspaceButton, 3);
		Reading.page(reader);
		assertFalse(end.equals(Reading.position(false)));
		Reading.option(reader, R.id.FlipPatternButton, 1);
		Reading.option(reader, R.id.RotateScreenButton, 1);
		// the options screen keeps the colours of the mode in use
		assertEquals(0xff000000 | ColorProfile.get(ColorProfile.DAY).BackgroundOption.getValue().getIntValue(),
			(int) ReflectionHelpers.getField(reader.findViewById(R.id.main_view), "myPageBackColor"));

		Reading.key(reader, KeyEvent.KEYCODE_MENU);
		Reading.click(reader, R.id.btn_frame_setting);
		// full screen and keep awake are on at first
		screen(reader, true);
		// Both boxes start checked, so one click each turns them off. The seek bar is set directly
		// rather than dragged.
		Reading.click(reader, R.id.FullScreenCheckBox);
		Reading.click(reader, R.id.DiaplayAwakeCheckBox);
		((SeekBar) reader.findViewById(R.id.ReadBrightnessSeek)).setProgress(50);
		// applied is checked now and again after reopening. A value that lives only in the current
		// views would fail the second check.
		applied(reader, size + 2);
		Reading.key(reader, KeyEvent.KEYCODE_BACK);
		// The first Back closes the settings panel and the second leaves the book, which must
		// close back to Reading.main.
		Reading.key(reader, KeyEvent.KEYCODE_BACK);
		Reading.closed(reader, Reading.main);

		// The same File is reopened from the shelf, so every value applied here must have come
		// from storage.
		reader = Reading.open(Reading.shelf, txt);
		applied(reader, size + 2);
	}

	/** The help screen's zoom, font and flip choices, its tips page, and its later openings. */
	@Test
	public void helpTipsChangeFontAndFlipAndShowTheTips() throws Exception {
		final FBReader reader = Reading.read(Reading.txt());
		final int size = fontSize();
		Reading.key(reader, KeyEvent.KEYCODE_MENU);
		Reading.click(reader, R.id.btn_frame_help);
		// Reading.next answers the help activity the menu button started.
		Activity help = Reading.next(reader);
		final TextView sample = help.findViewById(R.id.TextViewSample);
		assertEquals(View.VISIBLE, help.findViewById(R.id.HelpScrollView).getVisibility());
		Reading.click(help, R.id.ButtonZoomIn);
		// One zoom in on the help screen adds 2 to both the sample's text size and the reader's
		// base size, as checked after Cancel.
		assertEquals(size + 2, sample.getTextSize(), 0.01f);
		// Each pair is a spinner's view id and the position picked in the options screen it opens.
		// Position 1 gives serif and gliding, as the asserts below show.
		for (int[] pick : new int[][] { { R.id.SpinnerFont, 1 }, { R.id.SpinnerFlipMode, 1 } }) {
			Reading.click(help, pick[0]);
			final Activity options = Reading.next(help);
			Reading.click(options, pick[1]);
			Reading.closed(options, help);
		}
		// The font pick reaches both the help sample's typeface and the reader's base style.
		assertEquals(Typeface.SERIF, sample.getTypeface());
		assertEquals(reader.getString(R.string.serif), ZLTextStyleCollection.Instance().getBaseStyle().FontFamilyOption.getValue());
		assertEquals(2, reader.getCurrentFlipMode());
		assertEquals(reader.getString(R.string.gliding), label(reader, R.id.FlipPatternButton));

		Reading.click(help, R.id.ButtonNext);
		// ButtonNext flips to child 1, the tips page. It sets the tips title and hides itself.
		assertEquals(1, ((ViewFlipper) help.findViewById(R.id.ViewFlipperReadingTips)).getDisplayedChild());
		assertEquals(help.getString(R.string.reading_tips), ((TextView) help.findViewById(R.id.TextViewTipTitle)).getText().toString());
		assertEquals(View.GONE, help.findViewById(R.id.ButtonNext).getVisibility());
		// The tips WebView must have been given some data to load.
		assertTrue(Shadows.shadowOf((WebView) help.findViewById(R.id.WebViewReadingTips)).getLastLoadData().data.length() > 0);
		Reading.click(help, R.id.Button_cancel);
		Reading.closed(help, reader);
		// Cancel leaves the help but keeps the zoom made on it.
		assertEquals(size + 2, fontSize());

		// later the help opens on its tips
		Reading.key(reader, KeyEvent.KEYCODE_MENU);
		Reading.click(reader, R.id.btn_frame_help);
		help = Reading.next(reader);
		// On later openings the help skips its first page. The linear layout is shown, while the
		// scroll view and ButtonNext stay gone.
		assertEquals(View.VISIBLE, help.findViewById(R.id.HelpLinearLayout).getVisibility());
		assertEquals(View.GONE, help.findViewById(R.id.HelpScrollView).getVisibility());
		assertEquals(View.GONE, help.findViewById(R.id.ButtonNext).getVisibility());
	}
}
