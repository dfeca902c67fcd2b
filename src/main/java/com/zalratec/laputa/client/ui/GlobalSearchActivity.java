/*
 * Runs a book search for the query from an ACTION_SEARCH intent and then opens the search-results
 * screen. onCreate builds a non-cancelable progress dialog and starts a background thread. That
 * thread posts a start message, runs the search synchronously and posts a finish message. The
 * handler, running on the thread that created the activity, shows and later dismisses the dialog,
 * then starts the results activity and finishes.
 */
package com.zalratec.laputa.client.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.zalratec.areader.R;
import com.zalratec.laputa.client.exception.UncaughtExceptionHandler;
import com.zalratec.laputa.client.ui.library.LibSearchResultActivity;
import com.zalratec.laputa.manager.BookSearchManager;
import com.zalratec.laputa.util.Log;

public class GlobalSearchActivity extends Activity {
	private final String TAG = GlobalSearchActivity.class.getSimpleName();
	/**
	 * Stays null when the intent action is not ACTION_SEARCH, and is passed to the search
	 * unchanged.
	 */
	private String mPattern;

	private ProgressDialog mSearchProcessDialog;

	private Runnable mSearchOperationRunnable = new Runnable() {

		@Override
		public void run() {
			mHandler.sendEmptyMessage(MSG_START_SEARCH_ACTION);
			BookSearchManager.getInstance().doSearchAction(mPattern);
			mHandler.sendEmptyMessage(MSG_FINISH_SEARCH_ACTION);
		}
	};

	private final int MSG_START_SEARCH_ACTION = 1;

	private final int MSG_FINISH_SEARCH_ACTION = 2;

	/**
	 * Created without a Looper argument, so messages run on the thread that constructs the
	 * activity, which is where the dialog may be touched.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_START_SEARCH_ACTION:

				if (mSearchProcessDialog != null
						&& !mSearchProcessDialog.isShowing()) {
					mSearchProcessDialog.show();
				}
				break;
			case MSG_FINISH_SEARCH_ACTION:
				if (mSearchProcessDialog != null
						&& mSearchProcessDialog.isShowing()) {
					mSearchProcessDialog.dismiss();
					// Cleared after dismissal, so a later finish message skips the dialog but
					// still opens the results.
					mSearchProcessDialog = null;
				}

				/** Show the search results */
				jumpSearchResultActivity();
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		Thread.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandler(
				GlobalSearchActivity.this));

		Log.d(TAG, "GlobalSearchActivity onCreate...OK");

		Intent intent = getIntent();

		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			mPattern = intent.getStringExtra(SearchManager.QUERY);
		}

		initContentView();

		doSearchActionAsync();
	}

	private void initContentView() {
		mSearchProcessDialog = new ProgressDialog(this);
		mSearchProcessDialog.setIndeterminate(true);
		mSearchProcessDialog.setMessage(getString(R.string.searching));
		mSearchProcessDialog.setCancelable(false);
	}

	private void doSearchActionAsync() {
		Thread thread = new Thread(mSearchOperationRunnable);
		thread.start();
	}

	private void jumpSearchResultActivity() {
		// The intent carries no extras, so the query is not passed on.
		Intent jumpSearchResultIntent = new Intent(this,
				LibSearchResultActivity.class);
		startActivity(jumpSearchResultIntent);
		finish();
	}

}
