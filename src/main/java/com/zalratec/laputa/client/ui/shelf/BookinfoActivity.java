/*
 * Shows a book's cover, title and author for editing, and returns the edited BookInfo to the
 * caller on Back. The book arrives as a serializable extra. Tapping the cover or the change-cover
 * text opens an image picker that asks for a square crop at cover size. The picked bitmap is shown
 * and written over the current cover file at once. On Back, a non-empty title renames the book's
 * files through SDCardIO and recomputes its paths, and a non-empty author replaces the old one.
 * The result carries the book only if the rename succeeded.
 */
package com.zalratec.laputa.client.ui.shelf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalratec.areader.R;
import com.zalratec.laputa.client.exception.UncaughtExceptionHandler;
import com.zalratec.laputa.client.ui.DisableCacheUtil;
import com.zalratec.laputa.model.BookInfo;
import com.zalratec.laputa.util.ebook.EBookImageUtil;
import com.zalratec.laputa.util.sdcard.SDCardIO;

public class BookinfoActivity extends Activity {

	private BookInfo mCurrentBook;

	private ImageView mBookCoverImageView;

	private EditText mDialogBookTitleEditText;

	private EditText mDialogBookAuthorEditText;

	// 更改书籍封面
	private TextView mDialogChangeBookCoverTextView;

	private final int SELECT_PICTURE = 0;

	/**
	 * The cover image and the change-cover text share this listener. The crop, aspect and output
	 * extras are hints for picker apps that support them. return-data asks for the bitmap itself
	 * in the result's data extra, which is where onActivityResult reads it.
	 */
	View.OnClickListener mOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
			intent.setType("image/*");
			intent.putExtra("crop", "true");
			intent.putExtra("aspectX", 1);
			intent.putExtra("aspectY", 1);
			intent.putExtra("outputX", EBookImageUtil.COVER_WIDTH);
			intent.putExtra("outputY", EBookImageUtil.COVER_HEIGHT);
			intent.putExtra("return-data", true);
			startActivityForResult(
					Intent.createChooser(intent, "Select Picture"), SELECT_PICTURE);

		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Thread.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandler(this));
		
		Window win = this.getWindow();
		// requestFeature must come before setContentView, while the icon drawable can be set only
		// after it.
		win.requestFeature(Window.FEATURE_LEFT_ICON);

		Bundle extras = getIntent().getExtras();
		// The caller must supply extras holding a BookInfo under current_book.
		mCurrentBook = (BookInfo) extras.getSerializable("current_book");

		this.setContentView(R.layout.shelf_book_info);
		DisableCacheUtil.disableCache(getWindow().getDecorView());
		
		win.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON,
				R.drawable.ic_dialog_menu_generic);

		initContentView();

	}

	private void initContentView() {

		mBookCoverImageView = (ImageView) findViewById(R.id.DialogBookCoverImageView);
		mDialogBookTitleEditText = (EditText) findViewById(R.id.DialogBookTitleEditText);
		mDialogBookAuthorEditText = (EditText) findViewById(R.id.DialogBookAuthorEditText);
		mDialogChangeBookCoverTextView = (TextView) findViewById(R.id.DialogChangeBookCoverTextView);

		// The cover is decoded from the book's stored cover path.
		mBookCoverImageView.setBackgroundDrawable(new BitmapDrawable(
				BitmapFactory.decodeFile(mCurrentBook.getBookCoverPath())));

		mBookCoverImageView.setOnClickListener(mOnClickListener);

		mDialogBookTitleEditText.setText(mCurrentBook.getBookName());

		mDialogBookAuthorEditText.setText(mCurrentBook.getBookAuthorName());

		mDialogChangeBookCoverTextView.setOnClickListener(mOnClickListener);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the returned extras decide what happens; if the pick is cancelled and no data comes
		// back, nothing changes.
		if (requestCode == SELECT_PICTURE) {
			Bundle extras = null;
			if (data != null) {
				extras = data.getExtras();
			}
			if (extras != null) {
				try {
					// Any exception from the cast, the drawable or the file write is caught and
					// shown as a toast; by then the displayed cover may already have changed.
					Bitmap photo = (Bitmap) extras.getParcelable("data");

					mBookCoverImageView.setBackgroundDrawable(new BitmapDrawable(
							photo));
					
					// This overwrites the file at the current cover path straight away, before
					// Back recomputes that path from the title.
					SDCardIO.saveBitmapToFile(mCurrentBook.getBookCoverPath(), photo);

				} catch (Exception e) {
					Toast.makeText(this, R.string.change_book_cover_failed, Toast.LENGTH_SHORT)
							.show();
				}
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// It starts true so that an unchanged or empty title still returns the book.
			boolean changeExternalResult = true;

			String bookTitle = mDialogBookTitleEditText.getText().toString();
			String bookAuthorName = mDialogBookAuthorEditText.getText()
					.toString();

			// The old name and directory are kept before any setter runs, because isImportBook
			// needs the original values.
			String oldBookName =mCurrentBook.getBookName(); 
			String oldEpubFilePath = mCurrentBook.getBookDirPath();
			
			// An empty title leaves the name and paths as they are. A non-empty one is compared
			// trimmed, and the directory is renamed only when it differs; the cover path is
			// recomputed from the title even when the title is unchanged.
			if (!TextUtils.isEmpty(bookTitle)) {
				// 已经存在的书籍在书架上重命名
				// 如果书名有更改
				if (!mCurrentBook.getBookName().trim()
						.equals(bookTitle.trim())) {

					// 将文件目录名一并重命名
					changeExternalResult = SDCardIO
							.renameBookExternal(mCurrentBook.getBookName(),
									mCurrentBook.getBookDirPath(),
									bookTitle.trim());
				}

				// 书籍封面路径
				mCurrentBook.setBookCoverPath(SDCardIO
						.getNativeBookCoverImagePath(bookTitle.trim()));

				// 如果为导入书籍
				if (SDCardIO
						.isImportBook(oldEpubFilePath, oldBookName)) {
					// For an imported book, the new path is derived from the old path and the new
					// title; other books get the native epub path for the title.
					mCurrentBook.setBookDirPath(SDCardIO.getNewFilePathFromPath(
							oldEpubFilePath, bookTitle.trim()));
				}else{
					// 书籍路径地址 , 如果为本地书籍
					mCurrentBook.setBookDirPath(SDCardIO
							.getNativeBookEpubFilePath(bookTitle.trim()));
				}

				
				// 当前书本的书名
				mCurrentBook.setBookName(bookTitle.trim());
			}
			// An empty author field keeps the old author.
			if (!TextUtils.isEmpty(bookAuthorName)) {
				mCurrentBook.setBookAuthorName(bookAuthorName);
			}

			Intent intent = new Intent();
			// If the rename fails, the result is still RESULT_OK but carries no book, so the
			// caller gets no updated entry.
			if (changeExternalResult) {
				intent.putExtra("book_after_updated", mCurrentBook);
			}
			this.setResult(Activity.RESULT_OK, intent);
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

}
