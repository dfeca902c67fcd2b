/*
 * Tests the reader's in-book search from the menu. searchBox acts as the system search box: it
 * sends ACTION_SEARCH with the typed words to the activity named in the reader's
 * default_searchable meta-data. It answers the pattern stored in TextSearchPatternOption as it was
 * before that search ran. After the first search, the test steps the result panel between hits,
 * closes it, and checks that the hits are cleared. The Reading helpers and
 * ZLApplication.Instance() work on the one open reader, so the steps must run in this order.
 */
package com.zalratec.laputa.client.epub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.SearchManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.KeyEvent;
import android.view.View;

import com.zalratec.areader.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SearchTest {
	/**
	 * The system's search box, which the reader opens: it sends the typed words to the searchable
	 * activity the reader names in the manifest. Answers the reader's words of the last search.
	 */
	private static String searchBox(FBReader reader, String words) throws Exception {
		final String last = ((org.geometerplus.fbreader.fbreader.FBReader) ZLApplication.Instance()).TextSearchPatternOption.getValue();
		// The searchable class comes from the reader activity's own meta-data rather than a fixed
		// name, so the test follows whatever the manifest declares.
		final String searchable = reader.getPackageManager().getActivityInfo(reader.getComponentName(), PackageManager.GET_META_DATA)
			.metaData.getString("android.app.default_searchable");
		reader.startActivity(new Intent(Intent.ACTION_SEARCH).setClassName(reader, searchable).putExtra(SearchManager.QUERY, words));
		// Reading.next takes the searchable activity this start opened. It must close back to the
		// reader before the caller looks at the panel.
		Reading.closed(Reading.next(reader), reader);
		return last;
	}

	/** Search from the menu; the results panel steps to the previous and next hit and closes. */
	@Test
	public void searchFromTheMenuStepsThroughHitsAndCloses() throws Exception {
		final FBReader reader = Reading.read(Reading.txt());
		final View panel = Reading.child(reader, ControlPanelSearchResult.class);
		Reading.key(reader, KeyEvent.KEYCODE_MENU);
		Reading.click(reader, R.id.btn_frame_search);
		// Choosing search from the menu hides the foot view before any words are sent.
		assertEquals(View.INVISIBLE, reader.findViewById(R.id.foot_view).getVisibility());
		assertEquals("", searchBox(reader, "Line 5"));
		assertEquals(View.VISIBLE, panel.getVisibility());
		// hits: lines 5 and 50 to 59; the first is on the shown page, a later one is shown from its line
		assertEquals("0,0,0", Reading.position(true));
		Reading.tap(reader, R.id.SearchBookContentNext);
		assertEquals("50,0,0", Reading.position(true));
		Reading.tap(reader, R.id.SearchBookContentPre);
		assertEquals("5,0,0", Reading.position(true));
		Reading.tap(reader, R.id.SearchBookContentNext);
		assertEquals("50,0,0", Reading.position(true));
		Reading.tap(reader, R.id.SearchBookContentClose);
		assertEquals(View.GONE, panel.getVisibility());
		// Closing the panel also clears the text view's find results, not only the panel's
		// visibility.
		assertFalse(((org.geometerplus.fbreader.fbreader.FBReader) ZLApplication.Instance()).BookTextView.hasFindResults());

		// the search box opens again with the last words
		Reading.key(reader, KeyEvent.KEYCODE_MENU);
		Reading.click(reader, R.id.btn_frame_search);
		// "no such words" has no hits, so the panel stays gone. The answer is the pattern of the
		// previous search, which was kept after closing.
		assertEquals("Line 5", searchBox(reader, "no such words"));
		assertEquals(View.GONE, panel.getVisibility());
	}
}
