/*
 * Handles a book URI passed in the launching intent. The URI is URL-decoded first. If it starts
 * with "file", the named local book is added to the database when not yet present, and then the
 * main screen is opened. If it starts with "http", the link is either handed to the main screen or
 * sent straight to the download service, depending on whether the main screen already has an
 * instance. The activity shows only a placeholder text view and finishes at the end of onCreate in
 * every case.
 */
package com.zalratec.laputa.client.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.zalratec.areader.R;
import com.zalratec.laputa.client.exception.UncaughtExceptionHandler;
import com.zalratec.laputa.database.DatabaseManager;
import com.zalratec.laputa.model.BookInfo;
import com.zalratec.laputa.model.netdata.NetCategoryExtend;
import com.zalratec.laputa.model.netdata.NetCategoryInfo;
import com.zalratec.laputa.service.downloadbook.NetBookDownLoadService;
import com.zalratec.laputa.util.Log;
import com.zalratec.laputa.util.StringUtil;
import com.zalratec.laputa.util.ebook.EBookFileUtil;
import com.zalratec.laputa.util.sdcard.SDCardIO;

import java.net.URLDecoder;

public class EbookTriggerDownLoaderActivity extends Activity implements View.OnClickListener {

	public static final String TAG = "EbookTriggerDownLoaderActivity";

	private DatabaseManager mDatabaseManager;
	/**
	 * Kept as the raw, undecoded URI; launchMain, onClick and downloadBook pass this value on, not
	 * the decoded string.
	 */
	private Uri uri;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Thread.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandler(this));
		TextView textView = new TextView(this);
		String message = "This should be a pop window to show download progress, Need to deal with it in comming days!";
		textView.setText(message);
		setContentView(textView);

		DisableCacheUtil.disableCache(getWindow().getDecorView());
		if (mDatabaseManager == null)
			mDatabaseManager = DatabaseManager.getInstance(this);

		Intent jumpIntent = getIntent();
		uri = jumpIntent.getData();
		String downloadEpubLink = uri.toString();
		downloadEpubLink = URLDecoder.decode(downloadEpubLink);

		// Any other scheme does nothing beyond closing the activity.
		if (downloadEpubLink.startsWith("file")) {
			doWithEpubFile(downloadEpubLink);
		} else if (downloadEpubLink.startsWith("http")) {
			doWithEpubLink();
		}
		finish();
	}

	private void doWithEpubFile(String downloadEpubLink) {
		if (downloadEpubLink != null) {
			String bookName = getBookNameFromUrl(downloadEpubLink);
			if (bookName == null) {
				Log.w(EbookTriggerDownLoaderActivity.TAG, "param book name parse from url should not be null.");
				finish();
			}

			boolean isBookNameIllegal = StringUtil.isContainIllegalChars(bookName);
			if (isBookNameIllegal) {
				Toast.makeText(
						EbookTriggerDownLoaderActivity.this,
						getString(R.string.text_msg_import_external_failed_for_error_bookname),
						Toast.LENGTH_LONG).show();
				finish();
			} else {
				openBook(downloadEpubLink, bookName);
			}
		}
	}

	private void doWithEpubLink() {
		// With no main-screen instance the URI goes to the main screen as intent data; otherwise
		// the download starts here without opening it.
		if (MainScrollableTabActivity.sInstance == null) {
			launchMain();
		} else {
			downloadBook();
		}
	}

	private void openBook(String downloadEpubLink, String bookName) {

		if (downloadEpubLink != null && bookName != null) {

			downloadEpubLink = downloadEpubLink.trim();

			if (mDatabaseManager == null)
				mDatabaseManager = DatabaseManager.getInstance(this);

			// 如果数据库中还没有这本书，则新建一条记录
			if (!mDatabaseManager.isBookExist(bookName)) {
				BookInfo book = new BookInfo();
				book.setBookName(bookName);
				book.setBookType(1);
				book.setIsBookOnShelf(true);
				book.setBookOrder(mDatabaseManager.getMinBookOrder() - 1);
				String path = null;
				if (downloadEpubLink.startsWith("file:///")) {
					path = downloadEpubLink.replace("file://", "");
				} else if (downloadEpubLink.startsWith("file://")) {
					path = downloadEpubLink.replace("file:/", "");
				}

				book.setBookDirPath(path);

				String coverPath = SDCardIO.getNativeBookCoverImagePath(bookName);
				book.setBookCoverPath(coverPath);
				book.setBookAuthorName(EBookFileUtil.parseEpubAthorFromEpubFile(book.getBookDirPath(), this));

				// The record is inserted only when no book of that name exists, so opening the
				// same file name again keeps the first record, including its path.
				mDatabaseManager.insertBook(book);
			}
			launchMain();
		}
	}

	private String getBookNameFromUrl(String downloadEpubLink) {
		String bookName = SDCardIO.getFileNameFromPath(downloadEpubLink);
		// Spaces encoded as %20 are restored, even though the link was already decoded in
		// onCreate.
		bookName = bookName == null ? null : bookName.trim().replace("%20", " ");

		return bookName;
	}

	private void launchMain() {
		Intent intent = new Intent(this, MainScrollableTabActivity.class);
		intent.setData(uri);
		startActivity(intent);
		finish();
	}

	private void downloadBook() {
		NetCategoryInfo item = new NetCategoryInfo();
		NetCategoryExtend extend;
		String downloadUrl = uri.toString();
		// 若URI完全符合规范，则名字应该是最后一个"/"后的内容。若不能，则默认给出author默认名称。
		String title;
		if (downloadUrl.toLowerCase().contains("/")) {
			title = downloadUrl.substring(downloadUrl.lastIndexOf('/') + 1);
		} else {
			title = EBookFileUtil.getDefaultAuthorName();
		}

		item.setTitle(title);
		extend = new NetCategoryExtend();
		extend.setLinkDownloadEPUB(downloadUrl);
		item.setCategoryExtend(extend);
		Intent intent = new Intent(this, NetBookDownLoadService.class);
		intent.putExtra("keyDownloadType", 4);
		intent.putExtra("bookForDownload", item);
		intent.putExtra("isDirectDownloadToShlef", true);
		startService(intent);
	}

	@Override
	public void onClick(View v) {
		// Unlike launchMain, this does not finish the activity.
		Intent intent = new Intent(this, MainScrollableTabActivity.class);
		intent.setData(uri);
		startActivity(intent);

	}

}
