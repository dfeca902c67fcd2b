/*
 * Shows the about screen and opens web pages. Four link TextViews and two buttons all send their
 * clicks to onClick, which maps the clicked view's id to one URL constant and starts an
 * ACTION_VIEW intent for it. Creation also installs the app's UncaughtExceptionHandler as the
 * default for every thread. The search key is swallowed while this screen is up.
 */
package com.zalratec.laputa.client.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zalratec.areader.R;
import com.zalratec.laputa.client.exception.UncaughtExceptionHandler;

public class AboutActivity extends Activity implements View.OnClickListener {
	/**
	 * These are the targets for onClick. The four site URLs repeat the hrefs written into the HTML
	 * labels, so a change must be made in both places.
	 */
	private final String URL_TWITTER = "http://social.example/twitter";
	private final String URL_FACEBOOK = "http://social.example/facebook";
	private final String URL_FEEDBOOK = "http://www.feedbooks.com/books/recent";
	private final String URL_BLAZER = "http://www.blazerbook.com/";
	private final String URL_MANYBOOK = "http://manybooks.net//";
	private final String URL_GUTENBERG = "http://www.gutenberg.org/wiki/Main_Page";

	/** 每次进入界面 初始化 关于页控件 **/
	TextView mBlazerTextView;
	TextView mFeedBookTextView;
	TextView mGutenbergBookTextView;
	TextView mManyBookTextView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Thread.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandler(
				this));
		setContentView(R.layout.layout_about);
		// disableCache is currently an empty method, so this call has no effect.
		DisableCacheUtil.disableCache(getWindow().getDecorView());
		initContentView();
	}

	private void initContentView() {
		Button btnTwitter = (Button) findViewById(R.id.ButtonTwitter);
		Button btnFaceBook = (Button) findViewById(R.id.ButtonFaceBook);

		mBlazerTextView = (TextView) findViewById(R.id.blazerlinkTextView);
		mFeedBookTextView = (TextView) findViewById(R.id.feedbooklinkTextView);
		mManyBookTextView = (TextView) findViewById(R.id.manybooklinkTextView);
		mGutenbergBookTextView = (TextView) findViewById(R.id.gutenberglinkTextView);

		// Html.fromHtml only renders the anchor as styled text; the page is opened by the click
		// listener set below, not by the link itself.
		mBlazerTextView
				.setText(Html
						.fromHtml("&nbsp;&nbsp;&nbsp;<a href=\"http://www.blazerbook.com/\";>Blazer</a>"));
		mFeedBookTextView
				.setText(Html
						.fromHtml("&nbsp;&nbsp;&nbsp;<a href =\"http://www.feedbooks.com/books/recent\";>FeedBook</a>"));
		mManyBookTextView
				.setText(Html
						.fromHtml("&nbsp;&nbsp;&nbsp;<a href =\"http://manybooks.net//\">Manybooks</a>"));
		mGutenbergBookTextView
				.setText(Html
						.fromHtml("&nbsp;&nbsp;&nbsp;<a href = \"http://www.gutenberg.org/wiki/Main_Page\";>Gutenberg Project</a>"));

		btnTwitter.setOnClickListener(this);
		btnFaceBook.setOnClickListener(this);
		mBlazerTextView.setOnClickListener(this);
		mFeedBookTextView.setOnClickListener(this);
		mManyBookTextView.setOnClickListener(this);
		mGutenbergBookTextView.setOnClickListener(this);

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true for the search key consumes it, so the system search is not started;
		// other keys fall through to the default handling.
		switch (keyCode) {
		case KeyEvent.KEYCODE_SEARCH:
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View v) {
		// Stays null for any id not listed, in which case the click does nothing.
		Intent intent = null;
		switch (v.getId()) {
		case R.id.feedbooklinkTextView:
			Uri uriFeedBook = Uri.parse(URL_FEEDBOOK);
			intent = new Intent(Intent.ACTION_VIEW, uriFeedBook);
			break;
		case R.id.blazerlinkTextView:
			Uri uriBlazer = Uri.parse(URL_BLAZER);
			intent = new Intent(Intent.ACTION_VIEW, uriBlazer);
			break;
		case R.id.manybooklinkTextView:
			Uri uriManyBook = Uri.parse(URL_MANYBOOK);
			intent = new Intent(Intent.ACTION_VIEW, uriManyBook);
			break;
		case R.id.gutenberglinkTextView:
			Uri uriGutenberg = Uri.parse(URL_GUTENBERG);
			intent = new Intent(Intent.ACTION_VIEW, uriGutenberg);
			break;
		case R.id.ButtonTwitter:
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse(URL_TWITTER));
			break;
		case R.id.ButtonFaceBook:
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse(URL_FACEBOOK));
			break;
		}
		if (intent != null)
			startActivity(intent);
	}
}
