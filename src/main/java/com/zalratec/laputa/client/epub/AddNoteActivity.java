/*
 * Edits the note attached to a text selection and persists the result whenever the activity
 * pauses. init reads the label and id from the intent extras, finds the matching stored Bookmark
 * and loads its note. The click listener only chooses whether the coming pause saves or discards.
 * onPause then creates a note bookmark from the view's selection cursors, updates or deletes the
 * existing one, and tells the text view its notes changed.
 */
package com.zalratec.laputa.client.epub;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import com.zalratec.areader.R;
import com.zalratec.laputa.client.exception.UncaughtExceptionHandler;
import com.zalratec.laputa.client.ui.DisableCacheUtil;

import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.geometerplus.fbreader.library.Bookmark;
import org.geometerplus.zlibrary.text.view.ZLTextView;
import org.geometerplus.zlibrary.text.view.ZLTextWordCursor;

public class AddNoteActivity extends Activity {
	/**
	 * Intent extra keys read in init: the bookmark label and the id of an existing note.
	 */
	public static final String BOOKMARK_TEXT = "bookmark_text";
	public static final String BOOKMARK_ID = "bookmark_id";

	private String mBookMarkText;
	private Bookmark mBookmark;
	private EditText mEtxtNote;
	private Button mBtnCancel;
	private boolean mSaveData;
	private boolean mIsNewNote;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Thread.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandler(
				this));

		// Set screenBrightness param
		WindowManager.LayoutParams localLayoutParams = getWindow().getAttributes();
		localLayoutParams.screenBrightness = FBReader.Instance
				.getBrightNess();
		getWindow().setAttributes(localLayoutParams);

		setContentView(R.layout.note_view);

		DisableCacheUtil.disableCache(getWindow().getDecorView());

		init(this);
	}

	private void init(Context ctx) {
		final Bundle bundle = getIntent().getExtras();

		mBookMarkText = bundle.getString(BOOKMARK_TEXT);
		final long bookMarkId = bundle.getLong(BOOKMARK_ID);

		// Bundle.getLong returns 0 when the id extra is absent, so that case is still searched. If
		// no stored bookmark matches, mBookmark stays null and the note is treated as new.
		if (bookMarkId >= 0) {
			mIsNewNote = false;
			// get bookmark from id
			List<Bookmark> bookmarks = Bookmark.bookmarks();
			Iterator<Bookmark> ite = bookmarks.iterator();
			while (ite.hasNext()) {
				Bookmark b = ite.next();
				if (b.getId() == bookMarkId) {
					mBookmark = b;
					break;
				}
			}
		}

		mBtnCancel = (Button) findViewById(R.id.btn_back);
		mEtxtNote = (EditText) findViewById(R.id.eTxtNote);
		mBtnCancel.setOnClickListener(mOnClickListener);

		// Tapping the background closes and saves, since the listener clears mSaveData only for
		// the back button.
		View view_bg = findViewById(R.id.view_bg);
		view_bg.setOnClickListener(mOnClickListener);

		if (mBookmark != null) {
			mEtxtNote.setText(mBookmark.getNote());
		}else{
			mIsNewNote = true;
		}

		//default always save data
		mSaveData = true;
	}
	
	private View.OnClickListener mOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (v == mBtnCancel) {
				mSaveData = false;
			} else {
				mSaveData = true;
			}
			finish();
		}
	};

	/**
	 * Closing on a configuration change leads to onPause, which saves because mSaveData is still
	 * true.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		finish();
	}

	/**
	 * Runs on every pause, so leaving the screen while editing also stores the current text.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		org.geometerplus.fbreader.fbreader.FBReader fbreader = (org.geometerplus.fbreader.fbreader.FBReader) org.geometerplus.fbreader.fbreader.FBReader.Instance();
		final String note = mEtxtNote.getText().toString();
		final ZLTextView textView = (ZLTextView) fbreader.getCurrentView();

		//save data		
		if(mSaveData){
			final ZLTextWordCursor mSelectionStartCursor = textView.getSelectionStartCursor();
			final ZLTextWordCursor mSelectionEndCursor = textView.getSelectionEndCursor();
			
			// A new note is stored only when both selection cursors exist; otherwise nothing is
			// saved.
			if(mIsNewNote){
				//create new note
				if (mSelectionStartCursor != null && mSelectionEndCursor != null) {	
					final Bookmark bookmark = new Bookmark(fbreader.Model.Book,
							mBookMarkText, textView.getModel().getId(),
							mSelectionStartCursor, mSelectionEndCursor, true, note);
					bookmark.save();
					// Later pauses update this note instead of storing it again.
					mBookmark = bookmark;
					mIsNewNote = false;

					textView.notifyNotesChanged();
				}
			}else{
				//edit note		
				if (mSelectionStartCursor != null && mSelectionEndCursor != null
						) {

					//update  startcursor,endcursor
					final Bookmark bookmark = mBookmark;
					// The replacement keeps the original id, label, book and note flag, and puts
					// the current time between time slots 0 and 2. It takes its range from the
					// current selection, and the new note text is set on it before saving.
					Date dateNow = new Date(System.currentTimeMillis());
					Bookmark newBookMark = new Bookmark(bookmark.getId(),
							bookmark.getBookId(), bookmark.getBookTitle(), 
							bookmark.getText(), bookmark.getTime(0), 
							dateNow, bookmark.getTime(2),
							bookmark.getAccessCount(), bookmark.getModelId(), 
							mSelectionStartCursor.getParagraphIndex(),
							mSelectionStartCursor.getElementIndex(),
							mSelectionStartCursor.getCharIndex(), bookmark.hasNote(),
							bookmark.getNote(),
							mSelectionEndCursor.getParagraphIndex(),
							mSelectionEndCursor.getElementIndex(),
							mSelectionEndCursor.getCharIndex());
					newBookMark.setNote(note);
					newBookMark.save();
				} else {//just edit
					mBookmark.setNote(mEtxtNote.getText().toString());
					mBookmark.save();		
				}
				textView.notifyNotesChanged();
			}
		}else{//delete data
			// Back on an existing note deletes it; a new note was never stored, so there is
			// nothing to remove.
			if(!mIsNewNote){	
				//delete old note
				mBookmark.delete();
				textView.notifyNotesChanged();
			}
		}


	}
}
