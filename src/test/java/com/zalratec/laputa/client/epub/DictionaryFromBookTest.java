/*
 * Opens a two-line book, selects words by screen position and looks them up through the selection
 * menu's dictionary button. It checks the dictionary screen for a word that is found, a selection
 * of several words and a word the bundled dictionary lacks.
 */
package com.zalratec.laputa.client.epub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.zalratec.areader.R;
import com.zalratec.areader.Steps;

import org.geometerplus.fbreader.fbreader.FBView;
import org.geometerplus.zlibrary.ui.android.view.ZLAndroidWidget;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DictionaryFromBookTest {
	/** Taps the selection menu's dictionary button and waits for the dictionary screen's answer. */
	private static DictActivity lookUp(FBReader reader) throws Exception {
		Reading.tapMenu(reader, R.id.btn_dict);
		ShadowLooper.idleMainLooper();
		final Intent intent = Shadows.shadowOf(reader).getNextStartedActivity();
		assertEquals(DictActivity.class.getName(), intent.getComponent().getClassName());
		// The dictionary screen is built from the intent the reader recorded. Its lookup finishes
		// in the background, so the test polls until the loading view is hidden, for at most 10 s.
		final DictActivity dict = Robolectric.buildActivity(DictActivity.class, intent).setup().get();
		Steps.waitFor(() -> dict.findViewById(R.id.loading_dict).getVisibility() != View.VISIBLE);
		return dict;
	}

	private static String text(DictActivity dict, int id) {
		return ((TextView) dict.findViewById(id)).getText().toString();
	}

	@Test
	public void theSelectedWordIsLookedUpInTheBundledDictionary() throws Exception {
		final FBReader reader = Reading.openBook("Cat sat on the mat\nZebra\n", false);
		// Just inside the text margins, so the point falls on the first word, Cat.
		final int x = FBView.MARGIN + 2, y = FBView.MARGIN + 4;

		// Start and end at the same x select a single word.
		Reading.select(reader, x, y, x);
		// Read here, while the selection is Cat on the first line: 4 pixels below its end lands on
		// the second line, Zebra.
		final int nextLine = ((ZLAndroidWidget) reader.findViewById(R.id.main_view)).getSelectionEnd().y + 4;
		DictActivity dict = lookUp(reader);
		assertEquals("Cat", text(dict, R.id.txt_src));
		assertTrue(text(dict, R.id.txt_trans).contains("furry animal"));
		assertEquals(View.VISIBLE, dict.findViewById(R.id.trans_container).getVisibility());

		// several words: the first is looked up
		Reading.select(reader, x, y, 200);
		dict = lookUp(reader);
		assertEquals("Cat", text(dict, R.id.txt_src));
		assertTrue(text(dict, R.id.txt_trans).contains("furry animal"));

		// a word the dictionary lacks, on the next line
		Reading.select(reader, x, nextLine, x);
		dict = lookUp(reader);
		assertEquals("Zebra", text(dict, R.id.txt_src));
		// Zebra is absent from the bundled dictionary, as DictionaryManagerTest also shows, so the
		// error view shows and the translation box is hidden.
		assertEquals(View.VISIBLE, dict.findViewById(R.id.txt_error).getVisibility());
		assertEquals(View.GONE, dict.findViewById(R.id.trans_container).getVisibility());
	}
}
