/*
 * Shows a dialog for naming a bookmark at the reader's current page and saves it on confirm.
 * onCreate builds a default label from the text at the view's start cursor through
 * createBookmarkText and puts it in the editor. The shared click listener either saves through
 * addBookmark, shows a toast and finishes, or just finishes. Both onCreate and addBookmark get the
 * running reader from ZLApplication.Instance() and use its text view.
 */
package com.zalratec.laputa.client.epub;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.zalratec.areader.R;
import com.zalratec.laputa.client.exception.UncaughtExceptionHandler;
import com.zalratec.laputa.client.ui.DisableCacheUtil;

import org.geometerplus.fbreader.library.Bookmark;
import org.geometerplus.zlibrary.core.application.ZLApplication;
import org.geometerplus.zlibrary.text.view.ZLTextElement;
import org.geometerplus.zlibrary.text.view.ZLTextView;
import org.geometerplus.zlibrary.text.view.ZLTextWord;
import org.geometerplus.zlibrary.text.view.ZLTextWordCursor;

public class AddBookmarkDialogActivity extends Activity {
	private EditText mBookmarkTextEditor;
	private Button mConfirmButton;
	private Button mCancelButton;
	private Toast mToast;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Thread.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandler(
				this));

		// Set screenBrightness param
		WindowManager.LayoutParams localLayoutParams = getWindow().getAttributes();
		// Copies the brightness value reported by the reader onto this window.
		localLayoutParams.screenBrightness = FBReader.Instance
				.getBrightNess();
		getWindow().setAttributes(localLayoutParams);

		setContentView(R.layout.add_bookmark_dialog);

		DisableCacheUtil.disableCache(getWindow().getDecorView());

		org.geometerplus.fbreader.fbreader.FBReader fbreader = (org.geometerplus.fbreader.fbreader.FBReader) ZLApplication.Instance();
		ZLTextView textView = fbreader.getTextView();

		String defaultBookmarkText = null;
		final ZLTextWordCursor cursor = textView.getStartCursor();
		if (cursor != null && !cursor.isNull()) {
			defaultBookmarkText = createBookmarkText(cursor);
		}

		// createBookmarkText always ends with "...", so this fallback string is used only when the
		// start cursor is null or empty.
		if (defaultBookmarkText == null
				|| TextUtils.isEmpty(defaultBookmarkText)) {
			defaultBookmarkText = getText(R.string.no_bookmark_text).toString();
		}

		mConfirmButton = (Button) findViewById(R.id.btn_confirm);
		mCancelButton = (Button) findViewById(R.id.btn_cancel);
		mConfirmButton.setOnClickListener(mBtnOnClickListener);
		mCancelButton.setOnClickListener(mBtnOnClickListener);

		mBookmarkTextEditor = (EditText) findViewById(R.id.bookmark_text_editor);
		mBookmarkTextEditor.setText(defaultBookmarkText);
	}

	/**
	 * Confirm refuses empty text and keeps the dialog open with a toast; cancel closes without
	 * saving.
	 */
	private final View.OnClickListener mBtnOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.btn_confirm) {
				String bookmarkText = mBookmarkTextEditor.getText().toString();
				if (!TextUtils.isEmpty(bookmarkText)) {
					addBookmark(bookmarkText);
					toast(R.string.toast_added_bookmark);
					finish();
				} else {
					toast(R.string.toast_bookmark_text_empty);
				}
			} else if (v.getId() == R.id.btn_cancel) {
				finish();
			}
		}
	};

	/**
	 * Creates one Toast lazily and reuses it, resetting its text on each call.
	 */
	private void toast(int resId) {
		if (mToast == null) {
			mToast = Toast.makeText(this, resId, Toast.LENGTH_LONG);
		}
		mToast.setText(resId);
		mToast.show();
	}

	/**
	 * Builds a label of at most 20 words or 3 sentences, whichever limit is hit first, using three
	 * layers of text. phraseBuilder holds the words since the last punctuation. sentenceBuilder
	 * holds phrases closed by , ) ; or :. builder holds finished sentences. A word ending in . !
	 * or ? moves everything into builder. A paragraph end flushes pending text as a sentence and
	 * schedules a line break before the next one.
	 */
	private String createBookmarkText(ZLTextWordCursor cursor) {
		// The loop moves this new cursor object, not the one the caller passed in.
		cursor = new ZLTextWordCursor(cursor);

		final int maxWordNumber = 20;
		final int maxSentenceNumber = 3;

		int wordCounter = 0;
		int sentenceCounter = 0;
		int lastSentenceStartWordCounter = 0;
		final StringBuilder builder = new StringBuilder();
		final StringBuilder sentenceBuilder = new StringBuilder();
		final StringBuilder phraseBuilder = new StringBuilder();
		boolean lineIsNonEmpty = false;
		boolean appendLineBreak = false;
mainLoop:
		while (wordCounter < maxWordNumber && sentenceCounter < maxSentenceNumber) {
			while (cursor.isEndOfParagraph()) {
				// Stops at the end of the text, or at a section end once some text has been
				// collected, so a leading section end does not end an empty label.
				if (!cursor.nextParagraph() || 
						(builder.length() > 0 && cursor.getParagraphCursor().isEndOfSection())) {
					break mainLoop;
				}
				if (phraseBuilder.length() > 0) {
					sentenceBuilder.append(phraseBuilder);
					phraseBuilder.delete(0, phraseBuilder.length());
				}
				if (sentenceBuilder.length() > 0) {
					if (appendLineBreak) {
						builder.append("\n");
					}
					builder.append(sentenceBuilder);
					sentenceBuilder.delete(0, sentenceBuilder.length());
					sentenceCounter++;
					lastSentenceStartWordCounter = wordCounter;
				}
				lineIsNonEmpty = false;
				if (builder.length() > 0) {
					appendLineBreak = true;
				}
			}
			ZLTextElement element = cursor.getElement();
			if (element instanceof ZLTextWord) {
				final ZLTextWord word = (ZLTextWord) element;
				if (lineIsNonEmpty) {
					phraseBuilder.append(" ");
				}
				phraseBuilder.append(word.Data, word.Offset, word.Length);
				++wordCounter;
				lineIsNonEmpty = true;
				switch (word.Data[word.Offset + word.Length - 1]) {
				case '.':
				case '!':
				case '?':
					++sentenceCounter;
					if (appendLineBreak) {
						builder.append("\n");
						appendLineBreak = false;
					}
					sentenceBuilder.append(phraseBuilder);
					phraseBuilder.delete(0, phraseBuilder.length());
					builder.append(sentenceBuilder);
					sentenceBuilder.delete(0, sentenceBuilder.length());
					lastSentenceStartWordCounter = wordCounter;
					break;
				case ',':
				case ')':
				case ';':
				case ':':
					sentenceBuilder.append(phraseBuilder);
					phraseBuilder.delete(0, phraseBuilder.length());
					break;
				}
			}
			cursor.nextWord();
		}
		// Trailing unfinished text is kept only when fewer than 4 words went into completed
		// sentences. For example, "Yes." followed by 19 more words gives 1, so the closed clauses
		// (or, if none closed, the open phrase) are appended. A first sentence of 6 words drops
		// them.
		if (lastSentenceStartWordCounter < 4) {
			if (sentenceBuilder.length() == 0) {
				sentenceBuilder.append(phraseBuilder);
			} 
			if (appendLineBreak) {
				builder.append("\n");
			}
			builder.append(sentenceBuilder);
		}
		builder.append("...");
		return builder.toString();
	}

	/**
	 * Saves a bookmark at the current start cursor with the given label, no end cursor, a false
	 * flag and an empty note, then notifies the view.
	 */
	private void addBookmark(String defaultBookmarkText) {
		org.geometerplus.fbreader.fbreader.FBReader fbreader = (org.geometerplus.fbreader.fbreader.FBReader) ZLApplication.Instance();
		ZLTextView textView = fbreader.getTextView();

		final ZLTextWordCursor cursor = textView.getStartCursor();
		if (!cursor.isNull()) {
			final Bookmark bookmark = new Bookmark(fbreader.Model.Book,
					defaultBookmarkText, textView.getModel().getId(), cursor,
					null, false, "");
			bookmark.save();
			textView.notifyBookmarkChanged();
		}
	}
}
