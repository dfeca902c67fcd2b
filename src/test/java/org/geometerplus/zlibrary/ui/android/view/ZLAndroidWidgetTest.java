/*
 * Runs the whole reader under Robolectric with native graphics. FBReader opens a generated TXT
 * book, a ZLAndroidWidget draws it into a bitmap, and the top rows of that bitmap are compared
 * with text that Paint draws straight onto a page at the margin. The first test then turns pages
 * with the volume-down key and with drags, and reads the start cursor of FBReader.BookTextView
 * after each. Both tests check that the book-parsing listener hears how parsing ended, success or
 * error, even when it is set after the FBReader is built. W and H fix both the widget layout and
 * every bitmap size.
 */
package org.geometerplus.zlibrary.ui.android.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.geometerplus.fbreader.fbreader.ColorProfile;
import org.geometerplus.fbreader.fbreader.FBReader;
import org.geometerplus.fbreader.fbreader.FBView;
import org.geometerplus.fbreader.library.Book;
import org.geometerplus.zlibrary.text.view.ZLTextWordCursor;
import org.geometerplus.zlibrary.text.view.style.ZLTextStyleCollection;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ZLAndroidWidgetTest {
	private static final int W = 320, H = 480;

	/**
	 * Done reaches zero on either callback; Parsed is set only on success, so it stays null after
	 * an error.
	 */
	private static final class Listener implements com.zalratec.laputa.client.epub.FBReader.BookParsingListener {
		final CountDownLatch Done = new CountDownLatch(1);
		Book Parsed;

		public void parseError() {
			Done.countDown();
		}

		public void parserSuccess(Book book) {
			Parsed = book;
			Done.countDown();
		}
	}

	/** The book's first page as the widget draws it. */
	private static Bitmap draw(ZLAndroidWidget widget) {
		final Bitmap bitmap = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
		widget.draw(new Canvas(bitmap));
		return bitmap;
	}

	/** The given words drawn as the first line of a page: margins, base font, one space apart. */
	private static Bitmap expectedFirstLine(String... words) {
		// The text is drawn on an RGB_565 page, then copied into an ARGB_8888 bitmap, the config
		// draw uses, so that getPixel compares like with like.
		final Bitmap page = Bitmap.createBitmap(W, H, Bitmap.Config.RGB_565);
		final Canvas canvas = new Canvas(page);
		// ORing in 0xff000000 makes the profile colour fully opaque, whatever alpha bits
		// getIntValue returns.
		canvas.drawColor(0xff000000 | ColorProfile.get(ColorProfile.DAY).BackgroundOption.getValue().getIntValue());
		final Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setSubpixelText(true);
		paint.setTextSize(ZLTextStyleCollection.Instance().getBaseStyle().FontSizeOption.getValue());
		paint.setColor(0xff000000 | ColorProfile.get(ColorProfile.DAY).RegularTextOption.getValue().getIntValue());
		// The ascent is negative, so MARGIN - ascent puts the baseline one ascent below the
		// margin, and the glyph tops start at MARGIN.
		final int ascent = paint.getFontMetricsInt().ascent;
		float x = FBView.MARGIN;
		for (String word : words) {
			canvas.drawText(word, x, FBView.MARGIN - ascent, paint);
			// Word and space widths are each rounded up: a word 52.3 wide and a space 4.4 wide
			// move the next word 53 + 5 = 58 pixels to the right. The widget must space words the
			// same way, or the rows differ.
			x += (float) Math.ceil(paint.measureText(word)) + (float) Math.ceil(paint.measureText(" "));
		}
		final Bitmap result = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
		new Canvas(result).drawBitmap(page, 0, 0, null);
		return result;
	}

	private static boolean sameRows(Bitmap a, Bitmap b, int rows) {
		// Only the first rows rows are compared, across the full width; the first differing pixel
		// returns false.
		for (int y = 0; y < rows; ++y) {
			for (int x = 0; x < W; ++x) {
				if (a.getPixel(x, y) != b.getPixel(x, y)) {
					return false;
				}
			}
		}
		return true;
	}

	private static String position(FBReader reader) {
		final ZLTextWordCursor start = reader.BookTextView.getStartCursor();
		return start.getParagraphIndex() + "/" + start.getElementIndex() + "/" + start.getCharIndex();
	}

	/** Drags from x0 to x1 and lets go, drawing until the page has settled. */
	private static void drag(ZLAndroidWidget widget, int x0, int x1) throws Exception {
		// All three events share the down time t, are 10 ms apart and stay at y = 200. Ten draws
		// 80 ms apart then give the page turn time to settle.
		final long t = SystemClock.uptimeMillis();
		widget.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, 200, 0));
		widget.onTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x1, 200, 0));
		widget.onTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x1, 200, 0));
		for (int i = 0; i < 10; ++i) {
			draw(widget);
			Thread.sleep(80);
		}
	}

	@Test
	public void showsThePageTextAndTurnsOnTheVolumeKeyAndOnADrag() throws Exception {
		final File file = File.createTempFile("shown", ".txt");
		final FileOutputStream out = new FileOutputStream(file);
		final StringBuilder text = new StringBuilder("Chapter One\n");
		// After word i where i % 20 == 19 comes a newline, so the heading is followed by 20
		// paragraphs of 20 words, and word19 ends the first of them.
		for (int i = 0; i < 400; ++i) {
			text.append("word").append(i).append(i % 20 == 19 ? "\n" : " ");
		}
		out.write(text.toString().getBytes("UTF-8"));
		out.close();
		ZLTextStyleCollection.Instance().getBaseStyle().FontSizeOption.setValue(20);

		final FBReader reader = new FBReader(new String[] { file.getPath() });
		// The loop waits until the FBReader has a Model, and the extra 200 ms lets parsing finish
		// before the listener is set.
		while (reader.Model == null) {
			Thread.sleep(10);
		}
		Thread.sleep(200);
		// parsing is over: a listener set now still hears of it
		final Listener listener = new Listener();
		FBReader.setBookParsingListener(listener);
		// The count is already zero right after the listener is set, so the result reached it
		// during setBookParsingListener itself.
		assertEquals(0, listener.Done.getCount());
		assertNotNull(listener.Parsed);

		final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		final ZLAndroidWidget widget = new ZLAndroidWidget(activity);
		widget.layout(0, 0, W, H);
		// The compared band runs 20 pixels below the margin, matching the base font size of 20 set
		// above.
		final int rows = FBView.MARGIN + 20;
		final Bitmap first = draw(widget);
		assertTrue(sameRows(first, expectedFirstLine("Chapter", "One"), rows));
		widget.setFlipEffect((byte) 0);
		widget.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
		assertTrue(reader.BookTextView.getStartCursor().getParagraphIndex() > 0);
		// After the volume-down key the start paragraph is past 0, and the top band no longer
		// matches the first page.
		assertTrue(!sameRows(draw(widget), first, rows));

		// dragged back less than half the width the page drops back; further, it turns
		widget.setFlipEffect((byte) 1);
		final String second = position(reader);
		// Dragging from 20 to 100 moves 80 pixels, less than half of W = 160, so the start
		// position stays. Later, 20 to 250 moves 230 pixels, past 160, and the reader goes back to
		// 0/0/0.
		drag(widget, 20, 100);
		assertEquals(second, position(reader));
		// as before any page was laid out and drawn
		ZLAndroidPaintContext.Instance().setSize(0, 0, 0);
		reader.clearTextCaches();
		drag(widget, 20, 250);
		assertEquals("0/0/0", position(reader));
	}

	@Test
	public void aBookThatCannotBeReadIsReportedAsAnError() throws Exception {
		// The path does not exist. The listener is set after the FBReader is built, and parseError
		// must count Done down within 10 seconds while Parsed stays null.
		new FBReader(new String[] { "/no/such/book.txt" });
		final Listener listener = new Listener();
		FBReader.setBookParsingListener(listener);
		assertTrue(listener.Done.await(10, TimeUnit.SECONDS));
		assertEquals(null, listener.Parsed);
	}
}
