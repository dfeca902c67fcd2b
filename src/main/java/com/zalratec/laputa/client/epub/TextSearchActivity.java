package com.zalratec.laputa.client.epub;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;

/**
 * Receives ACTION_SEARCH with SearchManager.QUERY, from the system search box the reader opens or
 * from the selection menu. It remembers the pattern for the next search box, searches the open
 * book and, when there are hits, shows the reader's search-result panel on the first one. It has
 * no window of its own and closes at once.
 */
public class TextSearchActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		String pattern = intent.getStringExtra(SearchManager.QUERY);
		if (Intent.ACTION_SEARCH.equals(intent.getAction()) && pattern != null
				&& FBReader.Instance != null) {
			org.geometerplus.fbreader.fbreader.FBReader fbreader =
					(org.geometerplus.fbreader.fbreader.FBReader) ZLApplication.Instance();
			fbreader.TextSearchPatternOption.setValue(pattern);
			if (fbreader.getTextView().search(pattern, true) != 0) {
				fbreader.repaintView();
				FBReader.Instance.showTextSearchControlPanel();
			}
		}
		finish();
	}
}
