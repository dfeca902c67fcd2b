/*
 * Drives the reader's read-aloud feature end to end on a simulated device. Each test opens a book
 * through Reading and starts reading from the top menu or the selection menu. It then steps the
 * main looper so the speech engine's completions move the reading on. Assertions read what
 * Robolectric's TextToSpeech shadow was given, so the looper is stepped or idled before each
 * check. The until helpers run tasks one at a time, so a state that later tasks would undo, such
 * as a shown bar, can still be seen.
 */
package com.zalratec.laputa.client.epub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import com.zalratec.areader.R;
import com.zalratec.laputa.manager.ConfigManager;

import com.shoushuo.android.tts.TtsService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import org.geometerplus.fbreader.fbreader.FBView;
import org.geometerplus.zlibrary.ui.android.view.ZLAndroidWidget;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReadAloudTest {
	/**
	 * Four paragraphs, one a line; the trailing newline adds no fifth entry, since String.split
	 * drops trailing empty strings.
	 */
	private static final String BOOK = "One fine day the cat went out.\nThe dog stayed at home.\nA bird sang in the tree.\nThe end came soon.\n";

	private static final List<String> PARAGRAPHS = Arrays.asList(BOOK.split("\n"));

	/**
	 * Looks up the newest TextToSpeech on every call, so assertions follow whichever engine the
	 * reader created last.
	 */
	private static ShadowTextToSpeech speech() {
		return Shadows.shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
	}

	/** Runs the main looper's tasks one by one until the engine is given one more text. */
	static void untilNextText() {
		// The count is taken before stepping, so the wait is for one more text however many were
		// already spoken.
		final int spoken = speech().getSpokenTextList().size();
		until(() -> speech().getSpokenTextList().size() > spoken);
	}

	/** Runs the main looper's tasks one by one until the condition holds. */
	static void until(BooleanSupplier condition) {
		// Stops after 100 tasks without failing, so callers assert on the state afterwards; with a
		// condition that never holds it simply runs those 100 tasks.
		for (int i = 0; i < 100 && !condition.getAsBoolean(); ++i) {
			Shadows.shadowOf(Looper.getMainLooper()).runOneTask();
		}
	}

	/** Opens the top menu with a tap in the page's middle and taps its read-aloud button. */
	static void readAloudFromTopMenu(FBReader reader) {
		final View widget = reader.findViewById(R.id.main_view);
		// A tap in the middle toggles the top menu; show then runs pending tasks and draws, so the
		// menu is laid out before its button is tapped.
		Reading.tap(reader, widget.getWidth() / 2, widget.getHeight() / 2);
		Reading.show(reader);
		tapReadAloud(reader);
	}

	/** Taps the shown top menu's second button, read aloud, in the menu's band at the top. */
	static void tapReadAloud(FBReader reader) {
		// The top menu has five equal icons and read aloud is the second, so its middle sits at (1
		// + 0.5) / 5 = 3/10 of the width; y 20 is inside the menu's band.
		Reading.tap(reader, reader.findViewById(R.id.main_view).getWidth() * 3 / 10, 20);
	}

	@Test
	public void thePageIsReadAloudParagraphByParagraph() throws Exception {
		final FBReader reader = Reading.openBook(BOOK, false);
		readAloudFromTopMenu(reader);
		// Starting reading speaks the first paragraph during the tap itself, before any further
		// looper task runs.
		assertEquals(PARAGRAPHS.subList(0, 1), speech().getSpokenTextList());
		untilNextText();
		assertEquals(PARAGRAPHS.subList(0, 2), speech().getSpokenTextList());
		final View bar = reader.findViewById(R.id.tts_plate);
		assertTrue(bar.isShown());

		// pause: the engine stops and the end of the paragraph moves nothing on
		bar.findViewById(R.id.TTSControlPauseOrPlay).performClick();
		assertTrue(speech().isStopped());
		// Idling runs every due task, so any completion left over from the paused paragraph would
		// show here as a third text.
		ShadowLooper.idleMainLooper();
		assertEquals(2, speech().getSpokenTextList().size());
		// play: the paragraph is read again, then the next
		bar.findViewById(R.id.TTSControlPauseOrPlay).performClick();
		untilNextText();
		// Play starts the paused paragraph over rather than skipping it, so the second paragraph
		// appears twice.
		assertEquals(Arrays.asList(PARAGRAPHS.get(0), PARAGRAPHS.get(1), PARAGRAPHS.get(1), PARAGRAPHS.get(2)),
				speech().getSpokenTextList());
		// stop: the bar closes and nothing more is read
		bar.findViewById(R.id.TTSControlStop).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(speech().isStopped());
		assertEquals(4, speech().getSpokenTextList().size());
		assertFalse(bar.isShown());
	}

	/** Drags the bar's thumb to the given part of its length. */
	private static void drag(SeekBar bar, float part) {
		ShadowLooper.idleMainLooper();
		// Maps the part onto the track inside the padding: with width 200 and padding 10 on each
		// side, 0.8 gives 10 + 0.8 × 180 = 154.
		final float x = bar.getPaddingLeft() + part * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
		Reading.touch(bar, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2);
		Reading.touch(bar, MotionEvent.ACTION_UP, x, bar.getHeight() / 2);
	}

	@Test
	public void theSettingsPanelSetsSpeedPitchAndLanguage() throws Exception {
		final FBReader reader = Reading.openBook(BOOK, false);
		readAloudFromTopMenu(reader);
		ShadowLooper.idleMainLooper();
		reader.findViewById(R.id.TTSControlSetting).performClick();
		ShadowLooper.idleMainLooper();
		final SeekBar pitch = (SeekBar) reader.findViewById(R.id.TTSSpeechPitchSeek);
		final SeekBar rate = (SeekBar) reader.findViewById(R.id.TTSSpeechRateSeek);
		assertTrue(pitch.isShown());
		drag(pitch, 0.8f);
		drag(rate, 0.3f);
		final TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
		// The engine's speech parameters are read from its private mParams bundle, which holds
		// what the reader last set.
		final Bundle params = ReflectionHelpers.getField(engine, "mParams");
		// The engine gets twice the bar's progress while ConfigManager keeps the progress itself:
		// a progress of 40 is stored as 40 and sent as 80.
		assertEquals(pitch.getProgress() * 2, params.getInt(TextToSpeech.Engine.KEY_PARAM_PITCH));
		assertEquals(rate.getProgress() * 2, params.getInt(TextToSpeech.Engine.KEY_PARAM_RATE));
		assertEquals(pitch.getProgress(), ConfigManager.getInstance().getTTSPitch());
		assertEquals(rate.getProgress(), ConfigManager.getInstance().getTTSSpeechRate());

		// The radio buttons' ids are their positions 0 to 4, so locales[i] is the language that
		// button i must set.
		final Locale[] locales = { Locale.US, Locale.FRANCE, Locale.GERMAN, Locale.ITALIAN, new Locale("spa", "ESP") };
		final View languages = reader.findViewById(R.id.TTSLanguageButton);
		for (int i = 0; i < locales.length; ++i) {
			languages.performClick();
			reader.findViewById(R.id.TTSLanguageRadioGroupSelection).findViewById(i).performClick();
			assertEquals(locales[i], speech().getCurrentLanguage());
		}
		// French is kept: reading goes on in French, and so does the next reading from the menu
		languages.performClick();
		reader.findViewById(R.id.TTSLanguageRadioGroupSelection).findViewById(1).performClick();
		reader.findViewById(R.id.TTSControlSetting).performClick();
		reader.findViewById(R.id.TTSControlPauseOrPlay).performClick();
		// Idling lets each completion move the reading on, so it runs to the book's end and the
		// last paragraph is the last text.
		ShadowLooper.idleMainLooper();
		assertEquals(Locale.FRANCE, speech().getCurrentLanguage());
		assertEquals(PARAGRAPHS.get(PARAGRAPHS.size() - 1), speech().getLastSpokenText());
		reader.findViewById(R.id.TTSControlStop).performClick();
		// Only the menu's button is tapped, because the top menu is still shown after stop;
		// reading starts again at the first paragraph.
		tapReadAloud(reader);
		assertEquals(Locale.FRANCE, speech().getCurrentLanguage());
		assertEquals(PARAGRAPHS.get(0), speech().getLastSpokenText());
	}

	@Test
	public void aSelectionIsReadAloudThenTheBarCloses() throws Exception {
		final FBReader reader = Reading.openBook(BOOK, false);
		// Just inside the page margins, on the first line's first word; dragging to x 150 selects
		// several words, which the space check confirms.
		final int x = FBView.MARGIN + 2, y = FBView.MARGIN + 4;
		Reading.select(reader, x, y, 150);
		final String selected = ((ZLAndroidWidget) reader.findViewById(R.id.main_view)).getSelectedText();
		assertTrue(PARAGRAPHS.get(0).startsWith(selected) && selected.contains(" "));
		Reading.tapMenu(reader, R.id.btn_tts);
		assertEquals(Arrays.asList(selected), speech().getSpokenTextList());
		// Speaking a selection flushes the engine's queue rather than adding to it.
		assertEquals(TextToSpeech.QUEUE_FLUSH, speech().getQueueMode());
		final View bar = reader.findViewById(R.id.tts_plate);
		// Single steps let the bar be seen before the task that ends the selection's speech closes
		// it again.
		until(() -> bar.isShown());
		assertTrue(bar.isShown());
		// spoken: the bar closes, the engine stops, and nothing more is read
		ShadowLooper.idleMainLooper();
		assertFalse(bar.isShown());
		assertTrue(speech().isStopped());
		assertEquals(1, speech().getSpokenTextList().size());
	}

	@Test
	public void anEpubIsReadAloudToItsLastParagraphThenStops() throws Exception {
		// read does not answer the voice-data check, so voiceChecked does it before reading can
		// start.
		final FBReader reader = Reading.voiceChecked(Reading.read(Reading.epub()));
		readAloudFromTopMenu(reader);
		// A condition that never holds runs the full 100 tasks, enough for all three chapters to
		// be spoken.
		until(() -> false);
		// each chapter in turn, and the book's last paragraph ends it (an empty section end
		// repeats the text before it once)
		final List<String> spoken = speech().getSpokenTextList();
		assertEquals(Arrays.asList("Chapter 1", "Text of chapter 1.", "Chapter 2", "Text of chapter 2.", "Chapter 3", "Text of chapter 3."),
				new ArrayList<String>(new LinkedHashSet<String>(spoken)));
		assertEquals("Text of chapter 3.", spoken.get(spoken.size() - 1));
		assertTrue(Collections.frequency(spoken, "Text of chapter 3.") <= 2);
	}

	@Test
	public void chineseTextIsReadThroughTheOutsideApp() throws Exception {
		// The list is static and the sandbox keeps statics between tests, so it is emptied first.
		TtsService.spokenTexts.clear();
		// true installs the outside read-aloud app, and the Chinese text is sent to it.
		final FBReader reader = Reading.openBook("第一段文字。\n第二段文字。\n第三段文字。\n", true);
		readAloudFromTopMenu(reader);
		assertEquals(Arrays.asList("第一段文字。"), TtsService.spokenTexts);
		// each completion the app reports moves the reading on to the next paragraph
		ShadowLooper.idleMainLooper();
		assertEquals(Arrays.asList("第一段文字。", "第二段文字。", "第三段文字。"), TtsService.spokenTexts);
		// Nothing went to the built-in engine.
		assertTrue(speech().getSpokenTextList().isEmpty());
	}

	@Test
	public void readingStartsAgainAtTheFirstParagraphAfterAPauseAndATapOnThePage() throws Exception {
		final FBReader reader = Reading.openBook(BOOK, false);
		readAloudFromTopMenu(reader);
		// Pauses after the first paragraph was spoken.
		reader.findViewById(R.id.TTSControlPauseOrPlay).performClick();
		// a tap in the page's middle stops the reading and closes the bar and the menu
		final View widget = reader.findViewById(R.id.main_view);
		Reading.tap(reader, widget.getWidth() / 2, widget.getHeight() / 2);
		ShadowLooper.idleMainLooper();
		assertFalse(reader.findViewById(R.id.tts_plate).isShown());
		readAloudFromTopMenu(reader);
		// Drops the first entry, the paragraph spoken before the pause: the restart speaks the
		// first paragraph again rather than going on from the paused place.
		assertEquals(PARAGRAPHS.subList(0, 1), speech().getSpokenTextList().subList(1, speech().getSpokenTextList().size()));
	}
}
