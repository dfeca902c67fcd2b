package com.zalratec.laputa.client.epub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Looper;
import android.view.View;

import com.zalratec.areader.R;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReadAloudTest {
	private static final String BOOK = "One fine day the cat went out.\nThe dog stayed at home.\nA bird sang in the tree.\nThe end came soon.\n";

	private static final List<String> PARAGRAPHS = Arrays.asList(BOOK.split("\n"));

	private static ShadowTextToSpeech speech() {
		return Shadows.shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
	}

	/** Runs the main looper's tasks one by one until the engine is given one more text. */
	static void untilNextText() {
		final int spoken = speech().getSpokenTextList().size();
		for (int i = 0; i < 100 && speech().getSpokenTextList().size() == spoken; ++i) {
			Shadows.shadowOf(Looper.getMainLooper()).runOneTask();
		}
	}

	/** Opens the top menu with a tap in the page's middle and taps its read-aloud button. */
	static void readAloudFromTopMenu(FBReader reader) {
		final View widget = reader.findViewById(R.id.main_view);
		ReaderHelp.tap(reader, widget.getWidth() / 2, widget.getHeight() / 2);
		ReaderHelp.show(reader);
		// the menu's second button, in its band at the top
		ReaderHelp.tap(reader, widget.getWidth() * 3 / 10, 20);
	}

	@Test
	public void thePageIsReadAloudParagraphByParagraph() throws Exception {
		final FBReader reader = ReaderHelp.openBook(BOOK, false);
		readAloudFromTopMenu(reader);
		assertEquals(PARAGRAPHS.subList(0, 1), speech().getSpokenTextList());
		untilNextText();
		assertEquals(PARAGRAPHS.subList(0, 2), speech().getSpokenTextList());
		final View bar = reader.findViewById(R.id.tts_plate);
		assertTrue(bar.isShown());

		// pause: the engine stops and the end of the paragraph moves nothing on
		bar.findViewById(R.id.TTSControlPauseOrPlay).performClick();
		assertTrue(speech().isStopped());
		ShadowLooper.idleMainLooper();
		assertEquals(2, speech().getSpokenTextList().size());
		// play: the paragraph is read again, then the next
		bar.findViewById(R.id.TTSControlPauseOrPlay).performClick();
		untilNextText();
		assertEquals(Arrays.asList(PARAGRAPHS.get(0), PARAGRAPHS.get(1), PARAGRAPHS.get(1), PARAGRAPHS.get(2)),
				speech().getSpokenTextList());
		// stop: the bar closes and nothing more is read
		bar.findViewById(R.id.TTSControlStop).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(speech().isStopped());
		assertEquals(4, speech().getSpokenTextList().size());
		assertFalse(bar.isShown());
	}
}
