/*
 * Lets the user browse storage directories in a list, mark epub books and submit them for import
 * through the LibBookImportManager singleton. onCreate registers this activity as the manager's
 * listener and opens the root directory. Scan and submit callbacks store the returned directory
 * info in mScannedDirInfo and post messages to mHandler, which updates the path label, the list
 * adapter and the dialogs, or finishes the activity. Tapping a directory calls openDir, and Back
 * calls closeDir until the root is reached. Done runs the manager's submit on a background thread,
 * with the import dialog shown before it and dismissed after it.
 */
package com.zalratec.laputa.client.ui.library;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalratec.areader.R;
import com.zalratec.laputa.client.adapter.lib.LibBookImportAdapter;
import com.zalratec.laputa.client.business.INativeBookImportListener;
import com.zalratec.laputa.client.business.impl.LibBookImportManager;
import com.zalratec.laputa.client.exception.UncaughtExceptionHandler;
import com.zalratec.laputa.client.ui.DisableCacheUtil;
import com.zalratec.laputa.model.NativeDirInfo;
import com.zalratec.laputa.model.NativeFileInfo;
import com.zalratec.laputa.util.sdcard.SDCardIO;

import java.util.ArrayList;

import org.geometerplus.zlibrary.ui.android.library.ZLAndroidApplication;

public class LibBookImportActivity extends Activity implements
		OnItemClickListener, INativeBookImportListener {

	private final String TAG = LibBookImportActivity.class.getSimpleName();
	String mClickFilePath = null;
	private Button mImportBackButton;
	private View mImportView;
	private AlertDialog mImportDialog;
	private ProgressDialog mProgressDialog;
	private ListView mListView;
	/**
	 * Directory whose sub-file list backs both the adapter and the position lookup in onItemClick;
	 * it is replaced by every OnScanComplete that is not at the root and by every
	 * OnSubmitImportBookComplete.
	 */
	private NativeDirInfo mScannedDirInfo;
	/**
	 * Created lazily by the first MSG_REFRESH_LIST; later refreshes reuse it through reFreshData.
	 */
	private LibBookImportAdapter mLibraryAdapter;
	private TextView mFilePathTextView;
	private LibBookImportManager mNativeBookImportManager;
	private Button mSelectAllButton, mSelectNoneButton, mDoneButton;
	private TextView mImportSumbitTextView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Thread.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandler(
				this));
		setContentView(R.layout.import_library);
		DisableCacheUtil.disableCache(getWindow().getDecorView());
		initConentView();
		// The listener is registered before openRootDir, so the root scan's completion reaches
		// OnScanComplete in this activity.
		mNativeBookImportManager = LibBookImportManager.getInstance(this);
		mNativeBookImportManager.setNativeBookScanListener(this);
		mNativeBookImportManager.clear();
		mNativeBookImportManager.openRootDir();
	}

	private void initConentView() {
		mImportView = LayoutInflater.from(this).inflate(R.layout.import_view,
				null);
		mImportSumbitTextView = (TextView) mImportView
				.findViewById(R.id.ImportResultTextView);
		mClickFilePath = SDCardIO.getRootStoragePath();
		mFilePathTextView = (TextView) findViewById(R.id.FilePathTextView);
		mListView = (ListView) findViewById(R.id.ImportListView);
		// Posted rather than run inline, so the refresh runs on a later pass of the main looper,
		// after onCreate has finished including openRootDir.
		mHandler.sendEmptyMessage(MSG_REFRESH_LIST);
		mListView.setOnItemClickListener(this);
		mImportBackButton = (Button) findViewById(R.id.ImportBackButton);
		mImportBackButton.setOnClickListener(mImportBackListener);
		mSelectAllButton = (Button) findViewById(R.id.ImportSelectAllButton);
		mSelectAllButton.setOnClickListener(mImportSelectAllButton);
		mSelectNoneButton = (Button) findViewById(R.id.ImportSelectNoneButton);
		mSelectNoneButton.setOnClickListener(mImportSelectNoneButton);
		mDoneButton = (Button) findViewById(R.id.ImportDoneButton);
		mDoneButton.setOnClickListener(mImportDoneListener);
		// Wraps mImportView, whose text view shows the path of the book currently being submitted;
		// it is shown on MSG_START_SAVE and dismissed on MSG_FINISH_SAVE.
		mImportDialog = new AlertDialog.Builder(this).setView(mImportView)
				.setCancelable(true).create();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The key is consumed only when clickBackKey moved up a level; at the root clickBackKey
		// finishes and returns false, so super also sees the key.
		if (keyCode == KeyEvent.KEYCODE_BACK && clickBackKey())
			return true;
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Below the root it closes the current directory and returns true; at the root it clears the
	 * adapter and the manager, finishes, and returns false.
	 */
	private boolean clickBackKey() {
		boolean result = false;
		if (LibBookImportManager.getInstance(this).isRootDir() == false) {
			result = true;
			mNativeBookImportManager.closeDir();
		} else {
			mLibraryAdapter.clear();
			mNativeBookImportManager.clear();
			result = false;
			finish();
		}
		return result;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		LibBookImportManager bookImportManager = LibBookImportManager
				.getInstance(this);
		// The position indexes the same list that was handed to the adapter, so row and file stay
		// aligned only while both come from the current mScannedDirInfo.
		NativeFileInfo fileInfo = mScannedDirInfo.getSubFileList()
				.get(position);
		// An epub row toggles its checkbox, the file's import mark and the manager's set of
		// operated books together; any other entry is treated as a directory.
		if (fileInfo.isEpubBook()) {
			CheckBox onShelfCheckBox = (CheckBox) view
					.findViewById(R.id.onShelfCheckBox);
			if (onShelfCheckBox.isChecked()) {
				onShelfCheckBox.setChecked(false);
				fileInfo.setImportMarked(false);
				bookImportManager.removeOperatedBookInfo(fileInfo);
			} else {
				onShelfCheckBox.setChecked(true);
				fileInfo.setImportMarked(true);
				bookImportManager.addOperatedBookInfo(fileInfo);
			}
		}
		// 如果是文件夹
		else {
			if (mNativeBookImportManager != null) {
				mNativeBookImportManager.openDir(fileInfo.getFilePath());
			}
			// This refresh shows the path the manager now reports; OnScanComplete posts its own
			// refresh whenever a scan finishes.
			mHandler.sendEmptyMessage(MSG_REFRESH_LIST);
		}
	}

	private OnClickListener mImportBackListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			clickBackKey();
		}
	};

	private OnClickListener mImportDoneListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// The submit runs off the UI thread; all view changes it causes go back through
			// mHandler.
			new Thread(mSaveRunnable).start();
		}
	};

	private OnClickListener mImportSelectAllButton = new OnClickListener() {

		@Override
		public void onClick(View v) {
			selectAllBoooks();
		}
	};

	private OnClickListener mImportSelectNoneButton = new OnClickListener() {

		@Override
		public void onClick(View v) {
			selectNoneBooks();
		}
	};

	/**
	 * Marks only epub books that are not already imported, then redraws the rows; it always
	 * returns true.
	 */
	private boolean selectAllBoooks() {
		boolean result = true;
		LibBookImportManager bookImportManager = LibBookImportManager
				.getInstance(this);
		ArrayList<NativeFileInfo> fileList = mScannedDirInfo.getSubFileList();
		for (NativeFileInfo file : fileList) {
			if (file.isEpubBook() && !file.isHasAlreadyImported()) {
				file.setImportMarked(true);
				bookImportManager.addOperatedBookInfo(file);
			}
		}
		mLibraryAdapter.notifyDataSetChanged();
		return result;
	}

	/**
	 * Mirror of selectAllBoooks: already-imported books and directories keep their state, and it
	 * always returns true.
	 */
	private boolean selectNoneBooks() {
		boolean result = true;
		LibBookImportManager bookImportManager = LibBookImportManager
				.getInstance(this);
		ArrayList<NativeFileInfo> fileList = mScannedDirInfo.getSubFileList();
		for (NativeFileInfo file : fileList) {
			if (file.isEpubBook() && !file.isHasAlreadyImported()) {
				file.setImportMarked(false);
				bookImportManager.removeOperatedBookInfo(file);
			}
		}
		mLibraryAdapter.notifyDataSetChanged();
		return result;
	}

	private final String BUNDLE_KRY_CURRENT_IMPORT_BOOK_PATH = "current_import_book_path";

	/**
	 * The path travels in a Bundle so the handler can update the dialog text; for a book at
	 * books/a.epub the label reads the text_import string + " : books/a.epub".
	 */
	@Override
	public void onImportSumbit(final NativeFileInfo fileInfo) {

		Message msg = new Message();
		Bundle bundle = new Bundle();
		bundle.putString(BUNDLE_KRY_CURRENT_IMPORT_BOOK_PATH,
				fileInfo.getFilePath());
		msg.setData(bundle);
		msg.what = MSG_REFRESH_PROGRESS;
		mHandler.sendMessage(msg);
	}

	/**
	 * Message codes switched on in mHandler; each must stay distinct.
	 */
	private final int MSG_REFRESH_LIST = 0;
	private final int MSG_SHOW_LOADING_DIALOG = 1;
	private final int MSG_SHOW_SAVING_DIALOG = 2;
	private final int MSG_DISMISS_PROGRESS_DIALOG = 3;
	private final int MSG_FINISH_ACTIVITY = 4;
	private final int MSG_START_SAVE = 5;
	private final int MSG_FINISH_SAVE = 6;
	private final int MSG_REFRESH_PROGRESS = 7;

	/**
	 * Created without a Looper argument as an instance field, so it is bound to the thread that
	 * constructs the activity and its views are touched there.
	 */
	Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_REFRESH_LIST:
				mFilePathTextView.setText(mNativeBookImportManager
						.getCurrentDir());
				if (mLibraryAdapter != null) {
					mLibraryAdapter.reFreshData(mScannedDirInfo
							.getSubFileList());
				} else {
					mLibraryAdapter = new LibBookImportAdapter(
							ZLAndroidApplication.Instance().getBaseContext(),
							mScannedDirInfo.getSubFileList());
					mListView.setAdapter(mLibraryAdapter);
				}
				break;
			case MSG_SHOW_LOADING_DIALOG:
				mProgressDialog = new ProgressDialog(LibBookImportActivity.this);
				mProgressDialog.setMessage(getString(R.string.loading));
				break;
			case MSG_SHOW_SAVING_DIALOG:
				mProgressDialog = new ProgressDialog(LibBookImportActivity.this);
				mProgressDialog.setMessage(getString(R.string.saving));
				break;
			case MSG_DISMISS_PROGRESS_DIALOG:
				// The null check and reset let repeated dismiss messages pass without touching a
				// dialog that is already gone.
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
					mProgressDialog = null;
				}
				break;
			case MSG_FINISH_ACTIVITY:
				// The list is refreshed from the latest mScannedDirInfo before the activity
				// closes.
				if (mLibraryAdapter != null) {
					mLibraryAdapter.reFreshData(mScannedDirInfo
							.getSubFileList());
				}
				finish();
				break;
			case MSG_START_SAVE:
				mImportDialog.show();
				break;
			case MSG_FINISH_SAVE:
				mImportDialog.dismiss();
				break;
			case MSG_REFRESH_PROGRESS:
				Bundle bundle = msg.getData();
				if (bundle != null)
					mImportSumbitTextView.setText(getString(R.string.text_import)
							+ " : "
							+ bundle.getString(BUNDLE_KRY_CURRENT_IMPORT_BOOK_PATH));
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	public Runnable mSaveRunnable = new Runnable() {

		public void run() {

			// The order matters: the dialog is requested first, submitOperatedBookInfo blocks this
			// worker thread, and dismissal is posted only after the submit returns.
			mHandler.sendEmptyMessage(MSG_START_SAVE);
			mNativeBookImportManager.submitOperatedBookInfo();
			mHandler.sendEmptyMessage(MSG_FINISH_SAVE);
		}
	};

	@Override
	public void OnScanBegin(String scanFilePath) {

	}

	@Override
	public void OnScanComplete(NativeDirInfo scannedDirInfo,
			boolean hasReachRootDir) {

		// Reaching the root ends the activity instead of listing it.
		if (hasReachRootDir) {
			mHandler.sendEmptyMessage(MSG_FINISH_ACTIVITY);
		} else {
			mScannedDirInfo = scannedDirInfo;
			mHandler.sendEmptyMessage(MSG_REFRESH_LIST);
		}
	}

	@Override
	public void OnSubmitImportBookComplete(NativeDirInfo scannedDirInfo,
			int failedCount) {
		// Stored first so that the MSG_FINISH_ACTIVITY refresh uses the post-submit listing.
		mScannedDirInfo = scannedDirInfo;
		if (failedCount > 0) {
			// runOnUiThread moves the toast to the main thread, whichever thread delivers this
			// callback; with failedCount 2 the text is "2" followed by the failure message string.
			runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(
							LibBookImportActivity.this,
							failedCount
									+ getString(R.string.toast_import_book_failed_for_illegal_file_name),
							Toast.LENGTH_LONG).show();
				}
			});
		}
		// The activity finishes after every submit, whether or not any books failed.
		mHandler.sendEmptyMessage(MSG_FINISH_ACTIVITY);
	}

	@Override
	public void OnScanCancel() {

	}
}
