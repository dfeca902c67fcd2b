/*
 * Tests the day/night read-mode button and the colour theme of each mode. background samples a
 * pixel of the drawn page. shown compares that pixel with an expected RGB value within a
 * tolerance. edit drives the theme editor through its text and background colour pickers. shows
 * checks a theme button's label, text colour and background filter. The test toggles the mode,
 * edits the night theme and then the day theme, and reopens the book to see both themes kept and
 * the day background drawn.
 */
package com.zalratec.laputa.client.epub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import com.zalratec.areader.R;
import com.zalratec.areader.Steps;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ThemeTest {
	/** The page's colour in its right margin. */
	private static int background(FBReader reader) {
		final Bitmap screen = Steps.draw(reader);
		// Three pixels in from the right edge, 100 down, is a point the text does not reach, so
		// the pixel is the page background.
		return screen.getPixel(screen.getWidth() - 3, 100);
	}

	/** Whether the page shows the colour (pages are drawn in 16-bit colour). */
	private static boolean shown(int colour, FBReader reader) {
		final int page = background(reader);
		// Shifts 0, 8 and 16 compare blue, green and red and ignore alpha. A 16-bit page keeps 5
		// or 6 bits per channel and so loses at most 7 in a channel; a difference above 8
		// therefore means another colour.
		for (int shift = 0; shift < 24; shift += 8) {
			if (Math.abs((colour >> shift & 0xff) - (page >> shift & 0xff)) > 8) {
				return false;
			}
		}
		return true;
	}

	/** Opens the theme editor from the settings panel and picks a text and a background colour (by position). */
	private static void edit(FBReader reader, int themeButton, int text, int back) throws Exception {
		// The panel is opened only if it is not already shown. The second edit call in the test
		// finds it still open.
		if (reader.findViewById(R.id.ReadSettingLinearLayout).getVisibility() != View.VISIBLE) {
			Reading.key(reader, KeyEvent.KEYCODE_MENU);
			Reading.click(reader, R.id.btn_frame_setting);
		}
		Reading.click(reader, themeButton);
		final Activity theme = Reading.next(reader);
		// Each pair is a colour button and the position to pick in the colour list it opens. The
		// positions come from the caller.
		for (int[] pick : new int[][] { { R.id.btn_txt_color, text }, { R.id.btn_bg_color, back } }) {
			Reading.click(theme, pick[0]);
			final Activity colours = Reading.next(theme);
			Reading.click(colours, pick[1]);
			Reading.closed(colours, theme);
		}
		// Back leaves the editor, which must then close back to the reader.
		Reading.key(theme, KeyEvent.KEYCODE_BACK);
		Reading.closed(theme, reader);
	}

	/** The theme button shows the text colour's name in that colour on the background colour. */
	private static void shows(FBReader reader, int themeButton, int name, int text, int back) {
		final Button button = reader.findViewById(themeButton);
		assertEquals(reader.getString(name), button.getText().toString());
		assertEquals(text, button.getCurrentTextColor());
		// The background colour is applied to the button's drawable as a MULTIPLY filter. The
		// check relies on PorterDuffColorFilter comparing by colour and mode.
		assertEquals(new PorterDuffColorFilter(back, PorterDuff.Mode.MULTIPLY), button.getBackground().getColorFilter());
	}

	/** Day and night switch the colours; the theme editor sets each one's colours, which the theme buttons show. */
	@Test
	public void dayAndNightColoursAreSwitchedAndEdited() throws Exception {
		final File txt = Reading.txt();
		FBReader reader = Reading.read(txt);
		final int day = background(reader);
		Reading.key(reader, KeyEvent.KEYCODE_MENU);
		Reading.click(reader, R.id.btn_frame_read_mode);
		final int night = background(reader);
		// Night mode draws a different background from day mode.
		assertNotEquals(day, night);
		Reading.click(reader, R.id.btn_frame_read_mode);
		// A second click returns to day mode and to the exact day colour.
		assertEquals(day, background(reader));
		Reading.key(reader, KeyEvent.KEYCODE_BACK);

		// night: sky blue on midnight blue; the editor shows that theme
		edit(reader, R.id.btn_night_theme_settings, 17, 20);
		// The expected value has no alpha byte, which shown ignores. Night is the mode drawn right
		// after the night theme is edited.
		assertTrue(shown(0x191970, reader));
		shows(reader, R.id.btn_night_theme_settings, R.string.Color_SkyBlue, 0xff93d7f3, 0xff191970);
		// day: dark green on lemon
		edit(reader, R.id.btn_day_theme_settings, 25, 5);
		// After the day edit the page shows lemon, so day mode is the one in use.
		assertTrue(shown(0xfffacd, reader));
		shows(reader, R.id.btn_day_theme_settings, R.string.Color_DarkGreen, 0xff006400, 0xfffffacd);
		// Editing the day theme leaves the night button as it was.
		shows(reader, R.id.btn_night_theme_settings, R.string.Color_SkyBlue, 0xff93d7f3, 0xff191970);

		// kept for the next opening (Back closes the settings panel, then the book)
		Reading.key(reader, KeyEvent.KEYCODE_BACK);
		Reading.key(reader, KeyEvent.KEYCODE_BACK);
		Reading.closed(reader, Reading.main);
		reader = Reading.open(Reading.shelf, txt);
		shows(reader, R.id.btn_night_theme_settings, R.string.Color_SkyBlue, 0xff93d7f3, 0xff191970);
		shows(reader, R.id.btn_day_theme_settings, R.string.Color_DarkGreen, 0xff006400, 0xfffffacd);
		// The reopened book draws the edited day background, because day is still the mode in use.
		assertTrue(shown(0xfffacd, reader));
	}
}
