/*
 * Pop-up window that looks up one word in the default dictionary and shows its meaning, phonetic
 * symbol and example sentence. The word arrives as the "query" intent extra; a missing extra or an
 * empty value ends the activity at once. The key is cut down and trimmed in init. Every resume
 * then starts a background lookup whose result fills the views, or reveals the error text when no
 * word is found.
 */
package com.zalratec.laputa.client.epub;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalratec.areader.R;
import com.zalratec.laputa.client.dict.model.Word;
import com.zalratec.laputa.client.dict.utils.Dictionary;
import com.zalratec.laputa.client.dict.utils.DictionaryManager;
import com.zalratec.laputa.client.ui.DisableCacheUtil;
import com.zalratec.laputa.util.StringUtil;

public class DictActivity extends Activity {
	public static final String QUERY = "query";

	private String mDictKey;

	private ProgressBar mProgressBar;
	private TextView mTxtTrans;
	private TextView mTxtSrc;
	private TextView mTxtExample;
	private TextView mTxtphonetic;
	private TextView mTxtError;
	private View mTransContainer;
	private Dictionary mDictionary;

	@Override
	public void onCreate(Bundle bundle) {
		// Takes the reader's brightness before super.onCreate and setContentView, so the window
		// opens as bright as the page behind it.
		WindowManager.LayoutParams attrs = getWindow().getAttributes();
		attrs.screenBrightness = FBReader.Instance.getBrightNess();
		getWindow().setAttributes(attrs);
		super.onCreate(bundle);
		setContentView(R.layout.dict_view);
		DisableCacheUtil.disableCache(getWindow().getDecorView());
		Bundle extra = getIntent().getExtras();
		if (extra != null) {
			mDictKey = extra.getString(QUERY);
			if (StringUtil.isEmpty(mDictKey)) {
				finish();
				// Returning here skips init, so the views are never looked up for an empty query.
				return;
			}
			init();
		} else {
			finish();
		}
	}

	private void init() {
		mProgressBar = (ProgressBar) findViewById(R.id.loading_dict);
		mTxtError = (TextView) findViewById(R.id.txt_error);
		mTxtSrc = (TextView) findViewById(R.id.txt_src);
		mTxtTrans = (TextView) findViewById(R.id.txt_trans);
		mTxtExample = (TextView) findViewById(R.id.txt_example);
		mTxtphonetic = (TextView) findViewById(R.id.txt_phoneticsymbol);
		mTransContainer = findViewById(R.id.trans_container);
		// English text is cut to its first word before trimming, so "hello world" becomes "hello";
		// other text is only trimmed.
		if (StringUtil.isEngText(mDictKey)) {
			if (mDictKey.contains(" ")) {
				mDictKey = mDictKey.substring(0, mDictKey.indexOf(" "));
			}
		}
		mDictKey = mDictKey.trim();
		mTxtSrc.setText(mDictKey);
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();
		// onPostResume runs on every resume, so the lookup repeats each time the activity returns
		// to the foreground.
		loadDictAsync();
	}

	private void loadDictAsync() {
		AsyncTask<Void, Void, Word> task = new AsyncTask<Void, Void, Word>() {
			@Override
			protected void onPreExecute() {
				// Each run starts from the loading state, hiding any earlier error or result.
				mTxtError.setVisibility(View.GONE);
				mProgressBar.setVisibility(View.VISIBLE);
				mTransContainer.setVisibility(View.GONE);
			}

			@Override
			protected Word doInBackground(Void... params) {
				// Runs on a worker thread; both the dictionary manager lookup and the search
				// happen off the UI thread.
				DictionaryManager dictManager = DictionaryManager
						.getInstance(getBaseContext());
				mDictionary = dictManager.getDefaultDictionary();
				Word wd = (Word) mDictionary.searchWord(mDictKey);
				return wd;
			}

			@Override
			protected void onPostExecute(Word wd) {
				mProgressBar.setVisibility(View.GONE);
				if (wd != null) {
					mTransContainer.setVisibility(View.VISIBLE);
					String explain = wd.getExplain();
					String phoneTicSymbol = wd.getPhoneticSymbol();
					String exampleSentence = wd.getExampleSentence();
					// Empty fields are skipped, so those views keep whatever text the layout gave
					// them.
					if (!StringUtil.isEmpty(explain)) {
						mTxtTrans.setText(explain);
					}
					if (!StringUtil.isEmpty(phoneTicSymbol)) {
						mTxtphonetic.setText(phoneTicSymbol);
					}
					if (!StringUtil.isEmpty(exampleSentence)) {
						mTxtExample.setText(exampleSentence);
					}
				} else {
					// A null result, meaning no entry was found, shows only the error text with
					// the result container left hidden.
					mTxtError.setVisibility(View.VISIBLE);
				}
			}
		};
		task.execute();
	}
}
