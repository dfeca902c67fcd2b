/*
 * Searches the device storage for importable book files, lists them, and lets the user mark books
 * to import. onCreate shows a cancelable progress dialog and starts a background thread that walks
 * the tree from SDCardIO.getRootStoragePath(). Each directory and supported file posts a message
 * to mHandler, which runs on the main thread and adds found books to the list adapter. Marked
 * books are kept in the LibBookScanManager singleton. The Done button starts a second thread that
 * submits them, while onImportSumbit reports each book so the import dialog can show its path. The
 * isCancel flag is shared between the dialog's Cancel button and the scan thread.
 */
package com.zalratec.laputa.client.ui.library;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.zalratec.areader.R;
import com.zalratec.laputa.client.adapter.lib.LibBookImportAdapter;
import com.zalratec.laputa.client.business.INativeBookScanListener;
import com.zalratec.laputa.client.business.impl.LibBookImportManager;
import com.zalratec.laputa.client.business.impl.LibBookScanManager;
import com.zalratec.laputa.client.exception.UncaughtExceptionHandler;
import com.zalratec.laputa.client.ui.DisableCacheUtil;
import com.zalratec.laputa.database.DatabaseManager;
import com.zalratec.laputa.model.NativeFileInfo;
import com.zalratec.laputa.util.sdcard.SDCardIO;

import java.io.File;
import java.util.ArrayList;

import org.geometerplus.zlibrary.ui.android.library.ZLAndroidApplication;

public class LibScanActivity extends Activity implements AdapterView.OnItemClickListener,
        INativeBookScanListener {
    private ListView mScanListView;
    private Button mDoneButton, mSelectedAllButton;
    private LibBookImportAdapter mLibraryAdapter;
    private boolean isCancel = false;
    private int mResultCount = 0;
    private int mFolderCount = 0;
    private LibBookScanManager mLibBookScanManager;
    private AlertDialog mScanDialog;
    private AlertDialog mImportDialog;
    private View mScanView;
    private View mImportView;
    private TextView mImportResulTextView;
    private DatabaseManager mDatabaseManager;
    /**
     * Used when the scan dialog is cancelled by Back or an outside touch; it finishes the activity
     * directly instead of going through isCancel.
     */
    private DialogInterface.OnCancelListener mDialogCancelListener = new DialogInterface.OnCancelListener() {
        public void onCancel(DialogInterface dialog) {
            finish();
        }
    };
    private final String BUNDLE_KEY_FOLDER_COUNT = "folder_count";
    private final String BUNDLE_KRY_RESULT_COUNT = "result_count";
    private final String BUNDLE_KRY_RESULT_BOOK = "result_book";
    private final String BUNDLE_KRY_CURRENT_IMPORT_BOOK_PATH = "current_import_book_path";

    /**
     * Message codes for mHandler; the scan and save threads never touch views and send one of
     * these codes instead.
     */
    private final int MSG_REFRESH = 0;
    private final int MSG_FINISH_SCAN = 1;
    private final int MSG_START_SAVE = 2;
    private final int MSG_FINISH_SAVE = 3;
    private final int MSG_REFRESH_PROGRESS = 4;
    private final int MSG_CANCEL_SCAN = 5;

    /**
     * Created while the activity is built on the main thread, so it is bound to the main looper
     * and handleMessage runs there even for messages from the scan and save threads.
     */
    Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_REFRESH:
                    Bundle bundle = msg.getData();
                    if (bundle != null) {
                        NativeFileInfo fileInfo = (NativeFileInfo) bundle
                                .getSerializable(BUNDLE_KRY_RESULT_BOOK);
                        if (fileInfo != null) {
                            // Directory messages carry only the two counters, which this branch
                            // does not read, so only messages holding a built book add a row.
                            mLibraryAdapter.getData().add(fileInfo);
                            mLibraryAdapter.notifyDataSetChanged();
                        }
                    }
                    break;
                case MSG_CANCEL_SCAN:
                    // Reached when the Cancel button set isCancel and the scan thread stopped
                    // early.
                    mScanDialog.dismiss();
                    finish();
                    break;
                case MSG_FINISH_SCAN:
                    mScanDialog.dismiss();
                    break;
                case MSG_START_SAVE:
                    mImportDialog.show();
                    break;
                case MSG_REFRESH_PROGRESS:
                    Bundle progressBundle = msg.getData();
                    if (progressBundle != null) {
                        mImportResulTextView
                                .setText(getString(R.string.text_import)
                                        + " : "
                                        + progressBundle
                                                .getString(BUNDLE_KRY_CURRENT_IMPORT_BOOK_PATH));
                    }

                    break;
                case MSG_FINISH_SAVE:
                    mImportDialog.dismiss();
                    finish();
                    break;
                default:
                    break;
            }
            // The base call comes after the switch.
            super.handleMessage(msg);
        }
    };

    private void getContentView() {
        LayoutInflater factory = LayoutInflater.from(LibScanActivity.this);
        mScanView = factory.inflate(R.layout.scan_view, null);
        mImportView = factory.inflate(R.layout.import_view, null);
        mImportResulTextView = (TextView) mImportView
                .findViewById(R.id.ImportResultTextView);
        // These lookups search the activity's own layout, so getContentView must run after
        // setContentView.
        mScanListView = (ListView) findViewById(R.id.ScanListView);
        mDoneButton = (Button) findViewById(R.id.ScanDoneButton);
        mSelectedAllButton = (Button) findViewById(R.id.ScanAllButton);

        mDoneButton.setOnClickListener(mOnSaveClickListener);
        mSelectedAllButton.setOnClickListener(mOnSelectedAllClickListener);

        // Starts with an empty list; rows are added only by MSG_REFRESH messages from the scan
        // thread.
        mLibraryAdapter = new LibBookImportAdapter(
                ZLAndroidApplication.Instance().getBaseContext(),
                new ArrayList<NativeFileInfo>());
        mScanListView.setAdapter(mLibraryAdapter);
        mScanListView.setOnItemClickListener(this);

        mScanDialog = new AlertDialog.Builder(LibScanActivity.this).setView(
                mScanView).setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // The button dismisses the dialog without cancelling it; doScan checks
                        // this flag on entry, so the walk stops at the next path it visits.
                        isCancel = true;
                    }
                }).create();
        mScanDialog.setOnCancelListener(mDialogCancelListener);
        
        // Shown by MSG_START_SAVE and dismissed by MSG_FINISH_SAVE from the save thread.
        mImportDialog = new AlertDialog.Builder(LibScanActivity.this)
                .setIcon(R.drawable.icon).setTitle(R.string.text_import)
                .setView(mImportView).setCancelable(true).create();

    }

    @Override
    protected void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Thread.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandler(
                this));
        setContentView(R.layout.scan_library);
        DisableCacheUtil.disableCache(this.getWindow().getDecorView());
        getContentView();

        mDatabaseManager = DatabaseManager.getInstance(LibScanActivity.this);

        mLibBookScanManager = LibBookScanManager
                .getInstance(LibScanActivity.this);
        // The singleton is pointed at this activity for import callbacks and cleared before a new
        // scan begins.
        mLibBookScanManager.setOnINativeBookScanListener(this);
        mLibBookScanManager.clear();
        
        // Shown before the thread starts, so the dialog is up before the first message arrives.
        mScanDialog.show();
        Thread scanThread = new Thread(mScanRunnable);
        scanThread.start();
    }

    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        NativeFileInfo fileInfo = (NativeFileInfo) (mLibraryAdapter.getData()
                .get(position));
        // buildBookFileInfo sets this flag on every book it creates, so any scanned row can be
        // toggled.
        if (fileInfo.isEpubBook()) {
            CheckBox onShelfCheckBox = (CheckBox) view
                    .findViewById(R.id.onShelfCheckBox);

            // The checkbox state decides the toggle, and the book's mark and the manager's list
            // are updated together.
            if (onShelfCheckBox.isChecked()) {
                onShelfCheckBox.setChecked(false);
                fileInfo.setImportMarked(false);
                mLibBookScanManager.removeOperatedBookInfo(fileInfo);
            } else {
                onShelfCheckBox.setChecked(true);
                fileInfo.setImportMarked(true);
                mLibBookScanManager.addOperatedBookInfo(fileInfo);
            }
        }
    }

    // /////////////ScanRunnable///////////////
    private Runnable mScanRunnable = new Runnable() {
        @Override
        public void run() {
            // Runs on the background thread; when the walk ends, exactly one of the two messages
            // below tells the main thread to close the dialog, and also to finish when cancelled.
            doScan(SDCardIO.getRootStoragePath());
            if (isCancel) {
                mHandler.sendEmptyMessage(MSG_CANCEL_SCAN);
            } else {
                mHandler.sendEmptyMessage(MSG_FINISH_SCAN);
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Depth-first walk: for a root holding one folder with two books, the root and the folder each
     * post a message (folder count 1, then 2), then the two books post messages with result counts
     * 1 and 2.
     */
    public void doScan(String path) {
        if (!isCancel) {
            File dir = new File(path);
            if (dir.exists() && dir.isDirectory()) {
                mFolderCount++;
                Message msg = new Message();
                Bundle bundle = new Bundle();
                bundle.putInt(BUNDLE_KEY_FOLDER_COUNT, mFolderCount);
                bundle.putInt(BUNDLE_KRY_RESULT_COUNT, mResultCount);
                msg.setData(bundle);
                msg.what = MSG_REFRESH;
                mHandler.sendMessage(msg);

                File[] files = dir.listFiles();
                // listFiles returns null for a directory that cannot be read, and that directory
                // is then skipped.
                if (files != null) {
                    for (int i = 0; i < files.length; i++) {
                        doScan(files[i].getAbsolutePath());
                    }
                }
            } else {
                // Anything other than an existing directory lands here, including paths that no
                // longer exist, and only files accepted by LibBookImportManager are reported.
                if (isSupportedBookFile(dir)) {
                    mResultCount++;
                    Message msg = new Message();
                    Bundle bundle = new Bundle();
                    bundle.putInt(BUNDLE_KEY_FOLDER_COUNT, mFolderCount);
                    bundle.putInt(BUNDLE_KRY_RESULT_COUNT, mResultCount);
                    bundle.putSerializable(BUNDLE_KRY_RESULT_BOOK,
                            buildBookFileInfo(dir));
                    msg.setData(bundle);
                    msg.what = MSG_REFRESH;
                    mHandler.sendMessage(msg);
                }
            }
        }
    }

    private boolean isSupportedBookFile(File file) {
        return LibBookImportManager.isSupportedBookFile(file);
    }

    /**
     * Returns null for a null, non-file or missing path; the MSG_REFRESH branch skips a null book.
     */
    private NativeFileInfo buildBookFileInfo(File file) {
        NativeFileInfo fileInfo = null;
        if (null == file) {
            return null;
        }
        if (!file.isFile()) {
            return null;
        }
        if (!file.exists()) {
            return null;
        }

        fileInfo = new NativeFileInfo();
        // build book name and book path.
        String fileName = file.getName().trim();
        fileInfo.setEpubBook(true);
        fileInfo.setFileName(fileName);

        int pos = fileName.indexOf(".");
        if (pos > 0) {
            fileName.substring(0, pos);
        }
        fileInfo.setFilePath(file.getAbsolutePath());
        // Each found book is checked against the database by absolute path, so files already on
        // the shelf can be told apart.
        fileInfo.setHasAlreadyImported(mDatabaseManager
                .isBookExistByPath(file.getAbsolutePath()));
        fileInfo.setImportMarked(false);
        
        return fileInfo;

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back drops the listed rows and the manager's marks before finishing, then still passes
        // the key to the base class.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            this.mLibraryAdapter.clear();
            mLibBookScanManager.clear();
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    // //////////Function for import of library(Save the result).////////////////
    private View.OnClickListener mOnSaveClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            // Submission runs off the main thread; progress and completion reach the screen only
            // through mHandler.
            Thread uploadThread = new Thread(mSaveRunnable);
            uploadThread.start();
        }
    };

    public Runnable mSaveRunnable = new Runnable() {
        @Override
        public void run() {
            // The start message is sent before submitting, so the dialog is requested before the
            // first progress update; the finish message follows only after submission returns.
            mHandler.sendEmptyMessage(MSG_START_SAVE);
            mLibBookScanManager.submitOperatedBookInfo();
            mHandler.sendEmptyMessage(MSG_FINISH_SAVE);
        }
    };

    // ////////////listener///////////////
    @Override
    public void onImportSumbit(NativeFileInfo fileInfo) {
        // Forwards the path through mHandler because the progress text view may only be changed on
        // the main thread.
        Message msg = new Message();
        Bundle bundle = new Bundle();
        bundle.putString(BUNDLE_KRY_CURRENT_IMPORT_BOOK_PATH,
                fileInfo.getFilePath());
        msg.setData(bundle);
        msg.what = MSG_REFRESH_PROGRESS;
        mHandler.sendMessage(msg);
    }

    private View.OnClickListener mOnSelectedAllClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Marks every listed book and adds it to the manager, then redraws the list so all
            // checkboxes reflect the new marks.
            ArrayList<NativeFileInfo> arrayList = mLibraryAdapter.getData();
            if (arrayList != null) {
                for (int i = 0; i < arrayList.size(); i++) {
                    NativeFileInfo fileInfo = arrayList.get(i);
                    fileInfo.setImportMarked(true);
                    mLibBookScanManager.addOperatedBookInfo(fileInfo);
                }
            }
            mLibraryAdapter.notifyDataSetChanged();
        }
    };
}
