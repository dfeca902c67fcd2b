/*
 * Shows the books of the current collection as a grid of covers and opens a tapped book in a PDF
 * or EPUB reader. It also offers a cover change, list and edit modes, import, an online catalogue
 * and bookmark backup. ShelfScrollManager and FingerTracker track fling and touch state and post
 * to mScrollHandler, which runs updateBookCovers on the attached grid children, so covers are not
 * loaded in the middle of a fling. For bookmark import, onCreateDialog starts a scan thread that
 * fills mAllVCardFileList; mHandler then shows a selection list, and a read thread imports the
 * chosen files while advancing a progress dialog. Every resume rebuilds the adapter from the
 * collection name held by ConfigManager, so changes made in child activities show on return.
 */
package com.zalratec.laputa.client.ui.shelf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalratec.areader.R;
import com.zalratec.laputa.client.adapter.shelf.ShelfBookCursorAdapter;
import com.zalratec.laputa.client.business.impl.LibBookImportManager;
import com.zalratec.laputa.client.drawable.CrossFadeDrawable;
import com.zalratec.laputa.client.drawable.FastBitmapDrawable;
import com.zalratec.laputa.client.epub.FBReader;
import com.zalratec.laputa.client.ui.DisableCacheUtil;
import com.zalratec.laputa.client.ui.ebookonline.EBookOnlineActivity;
import com.zalratec.laputa.client.ui.library.LibBookEditActivity;
import com.zalratec.laputa.client.ui.library.LibBookImportActivity;
import com.zalratec.laputa.client.ui.library.LibBookListModeActivity;
import com.zalratec.laputa.client.ui.library.LibCategoryActivity;
import com.zalratec.laputa.client.ui.pdf.PdfContainerActivity;
import com.zalratec.laputa.client.viewholder.ShelfBookViewHolder;
import com.zalratec.laputa.database.DatabaseManager;
import com.zalratec.laputa.manager.ConfigManager;
import com.zalratec.laputa.manager.detector.FlurryAgentDetectManager;
import com.zalratec.laputa.model.BookInfo;
import com.zalratec.laputa.model.exportbookmark.VCardFile;
import com.zalratec.laputa.util.Log;
import com.zalratec.laputa.util.ebook.EBookImageUtil;
import com.zalratec.laputa.util.sdcard.SDCardIO;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.geometerplus.fbreader.library.BooksDatabase;
import org.geometerplus.zlibrary.ui.android.library.ZLAndroidApplication;
import org.geometerplus.zlibrary.ui.android.view.ShelvesView;

public class BookShelfActivity extends Activity {

	/**
	 * Tag for Logger
	 */
	public static final String TAG = BookShelfActivity.class.getSimpleName();
	
	/**
	 * Duration of the cover cross-fade in milliseconds.
	 */
	private static final int COVER_TRANSITION_DURATION = 3000;
	
	/**
	 * Assigned in onCreate, so it holds the most recently created shelf; onDestroy does not clear
	 * it.
	 */
	public static BookShelfActivity sInstance;
	
	/**
	 * Extra key that showBookDetailInfo reads from the result of request code 1; it carries a
	 * serializable BookInfo whose fields are copied into mCurrentBook.
	 */
	public static final String BOOK_AFTER_UPDATED = "book_after_updated";
	public static final String CURRENT_BOOK = "current_book";
	
	/**
	 * Replaced by refreshShelf on every resume and after request codes 3 and 4; the old adapter's
	 * destroy is called before the new one is attached.
	 */
	ShelfBookCursorAdapter mShelfBookCursorAdapter;
	public static final SimpleDateFormat TIME_FORMATER = new SimpleDateFormat("HH:mm");
	
	/**
	 * Event name sent to the analytics manager on every onStart.
	 */
	private final String DETECTOR_EVENT = "bookOnShelf";
	private final String DETECTOR_EVENT_SORT = "Book Sort Click";
	
	
	/**
	 * Obtained and started in onStart and stopped in onPause; the click listeners and menu
	 * handlers use it to log their events.
	 */
	private FlurryAgentDetectManager mFlurryAgentDetectManager;
	
	private DatabaseManager mDatabaseManager;
	
	/**
	 * Created on the first showToast call and reused after that, so later calls show the same
	 * Toast object again.
	 */
	Toast mToast;
	
	/**
	 * Import And Edit
	 */
	private LinearLayout mJumpToCollectionLayout;
	private TextView mCurrentCollectionNameTextView;
	private Button mButtonChangeToListMode;
	private Button mButtonJumpToEbookOnline;
	
	/**
	 * UI Display
	 */
	private ShelvesView mShelvesView;
	
	/**
	 * Book Cover
	 */
	private FastBitmapDrawable mDefaultCover;
	
	/**
	 * Book Information
	 */
	private BookInfo mCurrentBook;
	
	/**
	 * False while a finger is on the grid. onScrollStateChanged uses it to pick a 0 ms or
	 * DELAY_SHOW_BOOK_COVERS delay for the cover update that follows a fling.
	 */
	private boolean mIsFingerUp = true;
	
	/**
	 * Switch To List Mode
	 */
	private View.OnClickListener mChangeToListModeClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// When the SD card is not ready this only posts MSG_SHOW_DIALOG_SDCARD_NOT_PREPARED;
			// otherwise checkCollectionToListMode may start a list activity and finish the shelf.
			Log.d(TAG, "You click mChangeToListModeClickListener...OK");
			if(!SDCardIO.isSDCardPrepared()){
				mHandler.sendEmptyMessage(MSG_SHOW_DIALOG_SDCARD_NOT_PREPARED);
			}else{			
				checkCollectionToListMode();
			}
		}
	};
	
	/**
	 * Change the CurrentCollection
	 */
	private View.OnClickListener mJumpToCollectionListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			Log.d(TAG, "You click mJumpToCollectionListener...OK");
			// The edit event is logged before the SD card check, so it is counted even when the
			// dialog blocks the action.
			mFlurryAgentDetectManager.onEvent(FLURRY_AGENT_EVENT_EDIT);
			if(!SDCardIO.isSDCardPrepared()){
				mHandler.sendEmptyMessage(MSG_SHOW_DIALOG_SDCARD_NOT_PREPARED);
			}else{
				// LibCategoryActivity is started with request code 3, and its result makes
				// onActivityResult call refreshShelf so a newly chosen collection is shown.
				String collectionName = mCurrentCollectionName;
				startCollectionActivity(collectionName);
			}
		}
	};
	
	/**
	 * Jump To EbookOnline Page
	 */
	private View.OnClickListener mJumpToEbookOnlineClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			Log.d(TAG, "You click mJumpToEbookOnlineClickListener...OK");
			// The analytics event and the SD card check both happen inside
			// jumpToEbookOnlineActivity.
			jumpToEbookOnlineActivity();
		}
	};
	
	
	private String FLURRY_AGENT_EVENT_IMPORT = "Click Import menu";
	private String FLURRY_AGENT_EVENT_EDIT = "Click Edit menu";
	
	/**
	 * Current Collection
	 */
	private String mCurrentCollectionName = null;
	
	

	/**
	 * Import/Export bookmarks
	 */
    
    /**
     * Target file path which save exported bookmarks.
     */
    private String mTargetFilePath = null;
    
    /**
     * A confirm dialog will be shown while user want to export bookmarks to 
     * SDCard No XX.
     */
    private DialogInterface.OnClickListener mOnBookmarkImportExportLongClickListener = new DialogInterface.OnClickListener() {
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// which is the index in the item array built by showBookMarkImportExportDialog, so the
			// order of its two strings must match cases 0 and 1.
			switch (which) {
			case 0: // Import from SD Card.
				// Showing dialog_searching_vcard for the first time makes onCreateDialog create
				// the scan progress dialog and start VCardScanThread.
				showDialog(R.id.dialog_searching_vcard);
				break;
			case 1: // Export to SD Card.
				if (BooksDatabase.Instance().isExistBookMarks()) {
					// getAppropriateFilePath returns the first free numbered file name in the
					// bookmark directory, or null after it has already shown the too-many-files
					// dialog.
					mTargetFilePath = getAppropriateFilePath(SDCardIO.getBookMarkDirPath());
					// An empty or null result leaves mTargetFilePath null and shows no
					// confirmation, because the failure dialog is already up.
					if (TextUtils.isEmpty(mTargetFilePath)) {
						mTargetFilePath = null;
					} else {
						showBookmarkConfirmDialog();	
					}
				} else {
					showDialog(R.id.dialog_no_bookmarks_info_in_database);
				}
				break;
			default:
				break;
			}
		}
	};
	
	private DialogInterface.OnClickListener mOnExportBookmarkComfirmClickListener = new DialogInterface.OnClickListener() {
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			case DialogInterface.BUTTON_POSITIVE:
				// Export bookmarks to SD Card.
				new ExportBookMarkAsyncTask().execute(mTargetFilePath);
				break;
			default:
				break;
			}
		}
	};
    
    /**
     * Message ID of showing the bookmark file list dialog.
     */
	private final int MSG_SHOW_BOOKMARK_FILE_LIST_DIALOG = 0;
	
	/**
     * Message ID of showing importing bookmark dialog.
     */
	private final int MSG_SHOW_IMPORT_BOOKMARK_DIALOG = 1;
	
	/**
	 * Message ID of showing failed result for no bookmark file is found.
	 */
	private final int MSG_SHOW_SCAN_BOOKMARK_FAILED = 2;
	
	/**
	 * Message ID of showing importing multiple bookmarks dialog.
	 */
	private final int MSG_SHOW_IMPORT_MULTI_BOOKMARK_DIALOG = 3;
	
	/**
	 * Keep the selected bookmark number, which is 1 in most cases.
	 */
	private int mSelectBookMarkFileNum = 0;
	
	/**
	 * Message ID of showing importing finished dialog.
	 */
	private final int MSG_SHOW_IMPORT_FINISH = 4;
	
	/**
	 * Posted by every action that needs the SD card when SDCardIO reports it is not ready;
	 * mHandler then shows dialog_sdcard_not_found.
	 */
	private final int MSG_SHOW_DIALOG_SDCARD_NOT_PREPARED = 5;
	
    /**
     * Handler to handle messages.
     */
    private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// mHandler is created on the main thread with the activity, so the scan and read
			// threads post here to show or dismiss dialogs on the UI thread.
			switch (msg.what) {
			case MSG_SHOW_BOOKMARK_FILE_LIST_DIALOG:
				showDialog(R.id.dialog_select_bookmark_file);
				break;
			// importOneVCardFromSDCard posts this id; it opens the same selection dialog as the
			// scan result.
			case MSG_SHOW_IMPORT_BOOKMARK_DIALOG:
				showDialog(R.id.dialog_select_bookmark_file);
				break;
			case MSG_SHOW_SCAN_BOOKMARK_FAILED:
				showDialog(R.id.dialog_vcard_not_found);
				break;
			case MSG_SHOW_IMPORT_MULTI_BOOKMARK_DIALOG:
				Bundle bundle    = msg.getData();
				// The count must be stored before showDialog, because onCreateDialog uses
				// mSelectBookMarkFileNum as the maximum of the import progress bar.
				mSelectBookMarkFileNum = bundle.getInt(KEY_MULTI_BOOKMARK_NUM);
				showDialog(R.id.dialog_import_bookmark_file);
				break;
			case MSG_SHOW_IMPORT_FINISH:
				// The dialog is dismissed and then removed, and the field is cleared, so the next
				// import makes onCreateDialog build a fresh progress dialog and start the new read
				// thread.
				dismissDialog(R.id.dialog_import_bookmark_file);
				removeDialog(R.id.dialog_import_bookmark_file);
				mProgressDialogForReadVCard = null;
				break;
			case MSG_SHOW_DIALOG_SDCARD_NOT_PREPARED:
				showDialog(R.id.dialog_sdcard_not_found);
				
			default:
				break;
			}
			super.handleMessage(msg);
		}
    	
    }; 
    
    /**
     * Book Cover
     */
    private int mScrollState = AbsListView.OnScrollListener.SCROLL_STATE_IDLE;
	/**
	 * True from the time an update message is queued until updateBookCovers runs; the start of a
	 * new fling clears it.
	 */
	private boolean mPendingCoversUpdate = false;
	/**
	 * This id is only used on mScrollHandler, so its value may match an id used on mHandler
	 * without conflict.
	 */
	private final int MSG_UPDATE_BOOK_COVERS = 1;
	private final int DELAY_SHOW_BOOK_COVERS = 300;
	
	/**
	 * Runs updateBookCovers on the main thread when the queued message arrives; other ids are
	 * ignored.
	 */
	private Handler mScrollHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
			case MSG_UPDATE_BOOK_COVERS:
				updateBookCovers();
				break;
			}
		}
	};
	private class ShelfScrollManager implements AbsListView.OnScrollListener {

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
							 int visibleItemCount, int totalItemCount) {
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// Example: FLING to IDLE sets updateBookCovers, and the update is posted at once if
			// the finger is up. FLING to TOUCH_SCROLL, with the finger still down, posts it after
			// 300 ms. Entering FLING drops any queued update, so covers are not decoded mid-fling.
			boolean updateBookCovers = false;
            
			if (mScrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING && scrollState != AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
                updateBookCovers = true;
			}
			else if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
                mPendingCoversUpdate = false;
                mScrollHandler.removeMessages(MSG_UPDATE_BOOK_COVERS);
			}

			// The new state is stored only after the comparison above, which needs the previous
			// state.
			mScrollState = scrollState;

			if (updateBookCovers) {
				Handler handler = mScrollHandler;
				Message message = handler.obtainMessage(MSG_UPDATE_BOOK_COVERS, BookShelfActivity.this);
				// Removing the queued message first keeps at most one cover update waiting.
				handler.removeMessages(MSG_UPDATE_BOOK_COVERS);
				handler.sendMessageDelayed(message, mIsFingerUp ? 0 : DELAY_SHOW_BOOK_COVERS);
				mPendingCoversUpdate = true;
            }
		}
	}
	
	/**
	 * Lifting or cancelling a touch outside a fling posts an immediate cover update. It returns
	 * false so the grid still handles the scroll and click itself.
	 */
	private class FingerTracker implements View.OnTouchListener {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			int action = event.getAction();
			mIsFingerUp = action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL;
			// During a fling the update is left to ShelfScrollManager, which posts it when the
			// fling ends.
			if (mIsFingerUp && mScrollState != AbsListView.OnScrollListener.SCROLL_STATE_FLING){
                postUpdateBookCovers();
            }
			return false;
		}
	};
	
	/**
	 * Read accessors for the scroll and pending-update state, for code outside this class.
	 */
	public int getScrollState() {
		return mScrollState;
	}
    
	public boolean isPendingCoversUpdate() {
		return mPendingCoversUpdate;
	}
    
    /**
     * Update book cover
     */
    private void updateBookCovers() {
		// The flag is cleared first, so a new update posted while this loop runs is not reported
		// as already pending.
		mPendingCoversUpdate = false;
		ShelvesView shelf = mShelvesView;
		// Only the children currently attached to the grid are visited.
		final int count = shelf.getChildCount();
		for (int i = 0; i < count; i++) {
			View view = shelf.getChildAt(i);
			ShelfBookViewHolder holder = (ShelfBookViewHolder)view.getTag();
			// Only holders marked with queryCover are refreshed, and the flag is cleared
			// afterwards, so each marked cover is looked up once per request.
			if (holder.queryCover) {
				String coverPath = holder.bookInfo.getBookCoverPath();
				String bookPath = holder.bookInfo.getBookDirPath();
				// The cover is looked up by cover path and book path, with mDefaultCover as the
				// fallback.
				FastBitmapDrawable cover = EBookImageUtil.getCachedCover(coverPath, bookPath, mDefaultCover, holder.bookInfo.getBookSourceWebsite());
				CrossFadeDrawable fade = holder.transition;
				// The fade target is set before the drawable is chosen, and the transition starts
				// after, lasting COVER_TRANSITION_DURATION (3000 ms).
				fade.setEnd(cover.getBitmap());

				// An identity check: when the very mDefaultCover object comes back, the book has
				// no cover of its own, so a per-book default cover is used and the book name is
				// drawn over it.
				if (cover == mDefaultCover) {
					holder.cover.setImageDrawable(EBookImageUtil.getCachedDefaultCover(bookPath, mDefaultCover));
					holder.title.setVisibility(View.VISIBLE);
					holder.title.setText(holder.bookInfo.getBookName());
				} else {
					holder.title.setVisibility(View.GONE);
					holder.cover.setImageDrawable(cover);
				}
				fade.startTransition(COVER_TRANSITION_DURATION);
				holder.queryCover = false;
			}
		}
	}
    
    /**
     * Decodes the default cover resource, scales it to COVER_WIDTH by COVER_HEIGHT, and stores it
     * as mDefaultCover before returning it. Each call allocates a new bitmap.
     */
    public FastBitmapDrawable getDefaultCover(){
    	Bitmap bitmap = BitmapFactory.decodeResource(getResources(), 
                com.zalratec.areader.R.drawable.default_book_cover );
    	Bitmap defaultBitmap = Bitmap.createScaledBitmap(bitmap, EBookImageUtil.COVER_WIDTH, EBookImageUtil.COVER_HEIGHT, false);
    	bitmap.recycle();
    	mDefaultCover = new FastBitmapDrawable(defaultBitmap);
		return mDefaultCover;
    }
    
    /**
     * The immediate form of the delayed post in ShelfScrollManager. It drops any queued update and
     * sends a new one with no delay.
     */
    private void postUpdateBookCovers() {
		Handler handler = mScrollHandler;
		Message message = handler.obtainMessage(MSG_UPDATE_BOOK_COVERS, BookShelfActivity.this);
		handler.removeMessages(MSG_UPDATE_BOOK_COVERS);
		mPendingCoversUpdate = true;
		handler.sendMessage(message);
	}

	
	
	private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Each grid child carries its ShelfBookViewHolder as its tag, and the book is read
			// from there.
			ShelfBookViewHolder holder = (ShelfBookViewHolder) view.getTag();
			tryOpeningBook(holder.bookInfo);
		}
		
	};
	
	private AdapterView.OnItemLongClickListener mOnItemLongClickListener = new AdapterView.OnItemLongClickListener() {

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				int position, long id) {
			ShelfBookViewHolder holder = (ShelfBookViewHolder) view.getTag();
			// Marks the holder so the next updateBookCovers reloads its cover, which lets a cover
			// changed through this long click show up.
			holder.queryCover = true ;
			performLongClick(holder.bookInfo);
			return true;
		}
		
	};
	
	@Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
		// Replaces the default uncaught-exception handler for every thread in the process, not
		// just for this activity.
		Thread.setDefaultUncaughtExceptionHandler(new com.zalratec.laputa.client.exception.UncaughtExceptionHandler(BookShelfActivity.this));

        /** set the content view of shelf activity */
		setContentView(R.layout.main_bookshelf);

		DisableCacheUtil.disableCache(this.getWindow().getDecorView());
		
		sInstance = this;
        /** initial actions for base views */
        initContentView();
        
        // Holds only the export extension "lbm"; getAppropriateFilePath checks these extensions
        // when it looks for a free export name, so the set must exist before any export.
        mExtensionsToConsider = new HashSet<String>();
		mExtensionsToConsider.add(mFileNameExtension);
		
		// Media-mount broadcasts carry a file: data URI, so the filter needs the "file" scheme to
		// match them.
		IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
        filter.addDataScheme("file");
        // Registered here and unregistered in onDestroy, so the receiver lives as long as the
        // activity.
        registerReceiver(broadcastRec, filter);
    }
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request codes: 1 is a book detail result, 2 is the picture picker from
		// mOnLongClickListener, 3 is LibCategoryActivity and 4 is LibBookImportActivity.
		// resultCode is not checked; the two result handlers test the returned data themselves.
		switch (requestCode) {
		case 1:
			showBookDetailInfo(data);
			break;
		
		case 2:
			showNewSelectedPicture(data);
			break;
			
		case 3:
			refreshShelf();
			break;
			
		case 4:
			refreshShelf();
			break;
			
		default:
			break;
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * The collection name is reloaded before the new adapter is built, so anything that reads
	 * mCurrentCollectionName, such as getCursor, sees the current collection.
	 */
	private void refreshShelf() {
		refreshCurrentCollectionName();
		// The old adapter is destroyed before a new one replaces it on the grid.
		mShelfBookCursorAdapter.destroy();
		mShelfBookCursorAdapter = new ShelfBookCursorAdapter(BookShelfActivity.this);
		mShelvesView.setAdapter(mShelfBookCursorAdapter);
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(broadcastRec);
		super.onDestroy();
	}

	@Override
	protected void onPostResume()
	{
		super.onPostResume();
		// Runs after onResume has swapped the adapter; it forces a layout pass and makes the grid
		// accept input again.
		mShelvesView.requestLayout();
		mShelvesView.setEnabled(true);
	}
	
	@Override
	protected void onResume()
	{
	    super.onResume();
	    
	    // Drops any long press still pending from before the pause, so it cannot fire on the
	    // rebuilt grid.
	    if ( null != mShelvesView ){
			mShelvesView.cancelLongPress();
		}
	    // Rebuilding on every resume picks up books and collection changes made by the edit, list
	    // and import activities.
	    refreshShelf();
	    Configuration configuration = getResources().getConfiguration();
		// The orientation may have changed while the activity was paused; resetShelfViewLayout
		// only acts when it differs from the last one applied.
		resetShelfViewLayout(configuration);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		/** start Flurry Agent */
		mFlurryAgentDetectManager = FlurryAgentDetectManager.getInstance();
		mFlurryAgentDetectManager.initAndStartDetect(this);
		/** tick the event */
		mFlurryAgentDetectManager.onEvent(DETECTOR_EVENT);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	
	
	@Override
	protected void onPause()
	{
	    /** Stop Flurry Agent */
	    mFlurryAgentDetectManager.terminateDetect(this);
	    super.onPause();
	}
	
	/**
	 * Initialize
	 */
	private void initContentView() {
		// Fetched lazily; mOnBookNotFoundClickListener repeats the same null check before it uses
		// the manager.
		if (mDatabaseManager == null) {
			mDatabaseManager = DatabaseManager.getInstance(this);
		}
		mShelvesView = (ShelvesView)findViewById(R.id.gridview);
		mButtonChangeToListMode = (Button)findViewById(R.id.ButtonChangeToListMode);
		mButtonChangeToListMode.setOnClickListener(mChangeToListModeClickListener);
		mJumpToCollectionLayout = (LinearLayout)findViewById(R.id.ChangeCollectionLayout);
		mJumpToCollectionLayout.setOnClickListener(mJumpToCollectionListener);
		mCurrentCollectionNameTextView = (TextView)findViewById(R.id.CurrentCollectionNameTextView);
		// Called once the text view is found, so the saved collection name shows right away.
		refreshCurrentCollectionName();
		mButtonJumpToEbookOnline = (Button)findViewById(R.id.ButtonJumpToEbookOnline);
		mButtonJumpToEbookOnline.setOnClickListener(mJumpToEbookOnlineClickListener);
		mShelfBookCursorAdapter = new ShelfBookCursorAdapter(this);
		mShelvesView.setAdapter(mShelfBookCursorAdapter);
		
		mShelvesView.setHorizontalSpacing(20);
		mShelvesView.setOnScrollListener(new ShelfScrollManager());
		mShelvesView.setOnTouchListener(new FingerTracker());
		
		mShelvesView.setOnItemClickListener(mOnItemClickListener);
		
		mShelvesView.setOnItemLongClickListener(mOnItemLongClickListener);
		mShelvesView.setVerticalScrollBarEnabled(false);
		
		Configuration configuration = getResources().getConfiguration();
		// mFormalOrientation starts at -1, so this first call always sets the column count.
		resetShelfViewLayout(configuration);
		
		// The adapter's default cover becomes mDefaultCover, which updateBookCovers uses as the
		// fallback and compares against by identity.
		mDefaultCover = mShelfBookCursorAdapter.getDefaultCover();
		
	}

	/**
	 * 
	 * start CollectionActivity 
	 */
	private void startCollectionActivity(String collectionName){
		// Opens the category picker with the current name preselected and a marker that it came
		// from the shelf; request code 3 leads to refreshShelf.
		Intent intent = new Intent(this, LibCategoryActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("selectCategoryName", collectionName);
		bundle.putString("keyComeFromType", "typeComeFromShelf");
		intent.putExtras(bundle);
		startActivityForResult(intent, 3);
	}
		
	@Override
	public final boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		try {
			// An inflation failure is only printed, and the menu is left without the shelf items.
			menuInflater.inflate(com.zalratec.areader.R.menu.menu_my_shelf, menu);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		Log.d(TAG, "onPrepareOptionsMenu...OK");
		
		// Edit is re-enabled on each prepare, because the same Menu object is reused, and then
		// disabled only for the "Recent Read" collection.
		MenuItem editItem = menu.findItem(com.zalratec.areader.R.id.menu_id_edit);
		editItem.setEnabled(true);
		if(mCurrentCollectionName.equals("Recent Read")){
			editItem.setEnabled(false);
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {
		// Each handled item still falls through to the superclass, whose return value is used.
		switch (item.getItemId()) {
		// onClick Import Item
		case com.zalratec.areader.R.id.menu_id_import:
			jumpToImportActivity();
			break;
		case com.zalratec.areader.R.id.menu_id_edit:
			jumpToEditActivity();
			break;
		case com.zalratec.areader.R.id.menu_id_search:
			onSearchRequested();
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	private void jumpToImportActivity(){
		// The import event is logged even when the SD card check then blocks the action.
		mFlurryAgentDetectManager.onEvent(FLURRY_AGENT_EVENT_IMPORT);
		if(!SDCardIO.isSDCardPrepared()){
			mHandler.sendEmptyMessage(MSG_SHOW_DIALOG_SDCARD_NOT_PREPARED);
		}else{
			Intent intent = new Intent(this, LibBookImportActivity.class);
			// Request code 4 makes onActivityResult rebuild the shelf once import returns.
			startActivityForResult(intent, 4);	
		}
	}
	
	private void jumpToEditActivity(){
		mFlurryAgentDetectManager.onEvent(FLURRY_AGENT_EVENT_EDIT);
		if(!SDCardIO.isSDCardPrepared()){
			mHandler.sendEmptyMessage(MSG_SHOW_DIALOG_SDCARD_NOT_PREPARED);
		}else{
			checkCollectionToEdit();
		}
	}
	
	private void jumpToEbookOnlineActivity(){
		// This logs the same event name as the import menu.
		mFlurryAgentDetectManager.onEvent(FLURRY_AGENT_EVENT_IMPORT);
		if (!SDCardIO.isSDCardPrepared()) {
			mHandler.sendEmptyMessage(MSG_SHOW_DIALOG_SDCARD_NOT_PREPARED);
		} else {
			Intent intent = new Intent(this, EBookOnlineActivity.class);
			startActivity(intent);
		}
	}
	
	/**
	 * refresh current Collection Name
	 */
	private void refreshCurrentCollectionName(){
		// The current collection name always comes from ConfigManager; the text view check allows
		// a call before initContentView has looked up the view.
		String collectionName =ConfigManager.getInstance().getLastCollectionName();
		mCurrentCollectionName = collectionName;  /* The name of a collection */
		if (null != mCurrentCollectionNameTextView) {
			mCurrentCollectionNameTextView.setText(collectionName);
		}
	}
	
	/**
	 * "Author" does nothing, "Recent Read" opens the editor with actionType 2, and any other name
	 * uses actionType 1. An empty name is only logged.
	 */
	private void checkCollectionToEdit() {
		String selectedName = mCurrentCollectionName;
		if (TextUtils.isEmpty(selectedName)) {
			Log.e(TAG, "mCurrentCollectionName should not be null...ERROR");
		} else {
			if (selectedName.equals("Author")) {
				// Nothing to do for the author collection.
			} else if (selectedName.equals("Recent Read")) {
				Intent recentReadIntent = new Intent(this, LibBookEditActivity.class);
				Bundle bundle = new Bundle();
				bundle.putInt("actionType", 2);
				bundle.putString("selectCategoryName",selectedName);
				recentReadIntent.putExtras(bundle);
				startActivity(recentReadIntent);
			} else {
				Intent intent = new Intent(this, LibBookEditActivity.class);
				Bundle bundle = new Bundle();
				bundle.putInt("actionType", 1);
				bundle.putString("selectCategoryName",selectedName);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		}
	}
	
	/**
	 * Same choice of actionType as checkCollectionToEdit, but it opens LibBookListModeActivity and
	 * then finishes the shelf.
	 */
	private void checkCollectionToListMode() {
		String selectedName = mCurrentCollectionName;
		if (TextUtils.isEmpty(selectedName)) {
			Log.e(TAG, "mCurrentCollectionName should not be null...ERROR");
		} else {
			if (selectedName.equals("Author")) {
				// Nothing to do for the author collection.
				return;
			} else if(selectedName.equals("Recent Read")) {
				Intent recentReadIntent = new Intent(this, LibBookListModeActivity.class);
				Bundle bundle = new Bundle();
				bundle.putInt("actionType", 2);
				bundle.putString("selectCategoryName",selectedName);
				recentReadIntent.putExtras(bundle);
				startActivity(recentReadIntent);
			} else {
				Intent intent = new Intent(this, LibBookListModeActivity.class);
				Bundle bundle = new Bundle();
				bundle.putInt("actionType", 1);
				bundle.putString("selectCategoryName",selectedName);
				intent.putExtras(bundle);
				startActivity(intent);
			}
			// The shelf closes once a list activity has been started. "Author" returns before
			// this point, so the shelf stays open.
			finish();
		}
	}
	
	
	/**
	 * The order of the two items must stay import and then export, because
	 * mOnBookmarkImportExportLongClickListener maps which 0 and 1 to them.
	 */
	private void showBookMarkImportExportDialog() {
		android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
		builder.setItems(new String[]{getString(R.string.menu_sub_title_import_from_sdcard), getString(R.string.menu_sub_title_export_to_sdcard)}, mOnBookmarkImportExportLongClickListener);
		builder.setIcon(getResources().getDrawable(R.drawable.ic_dialog_menu_generic));
		builder.setTitle(getResources().getString(R.string.dialog_title_backup_bookmark));
		builder.show();
	}
	
	/**
	 * Both buttons share one listener, and only BUTTON_POSITIVE starts the export to
	 * mTargetFilePath.
	 */
	private void showBookmarkConfirmDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(BookShelfActivity.this);
		builder.setIcon(getResources().getDrawable(R.drawable.ic_dialog_menu_generic));
		builder.setTitle(getResources().getString(R.string.menu_sub_title_export_to_sdcard));
		builder.setMessage(getString(R.string.confirm_export_message, mTargetFilePath));
		builder.setPositiveButton(com.zalratec.areader.R.string.confirm, mOnExportBookmarkComfirmClickListener);
		builder.setNegativeButton(com.zalratec.areader.R.string.cancel, mOnExportBookmarkComfirmClickListener);
		builder.show();
	}
	
	/**
	 * Runs the task on the main thread through mHandler, or only logs a warning when the handler
	 * is null.
	 */
	private void runOnUIThread(Runnable task) {
        Handler handler = mHandler;
        if (handler == null) {
            Log.w(TAG, "Handler object is null. No dialog is shown.");
        } else {
            handler.post(task);
        }
    }


	
	/**
	 * "Recent Read" uses its own query; every other name is looked up as a collection. The cursor
	 * is handed to the caller, such as changeCursor on the adapter, which replaces the old one.
	 */
	public Cursor getCursor() {
		Cursor cursor = null ;
		Log.d(TAG, "getCursor()...mCurrentCollectionName = " + mCurrentCollectionName);
		if (mCurrentCollectionName.equals("Recent Read")) {
			cursor = ZLAndroidApplication.getDatabaseManager().queryBooksRcentRead();
		} else {
			cursor = ZLAndroidApplication.getDatabaseManager().queryBooksByCollectionName(mCurrentCollectionName);
		}
		
		return cursor ;
	}
	
	private void performLongClick(BookInfo bookInfo) {
		// The book is kept in mCurrentBook because the dialog listener and onActivityResult code 2
		// act on it later.
		mCurrentBook = bookInfo;
		AlertDialog.Builder builder = new AlertDialog.Builder(BookShelfActivity.this);
		builder.setItems(new String[]{getString(R.string.read_the_book), getString(R.string.change_book_cover)}, mOnLongClickListener);
		builder.setIcon(getResources().getDrawable(R.drawable.icon));
		builder.setTitle(getResources().getString(R.string.app_name));
		builder.show();
	}
	
	/**
	 * Book Information
	 */
	private final DialogInterface.OnClickListener mOnLongClickListener = new DialogInterface.OnClickListener(){
		public void onClick(DialogInterface dialog, int which)
		{
			BookInfo book = mCurrentBook;
			// which is the item index: 0 opens the book, and 1 starts picking a new cover.
			switch(which)
			{
			case 0:
				if(book != null)
					tryOpeningBook(book);
				break;
			case 1:

				// Asks a content picker for an image cropped to the cover size in a 1:1 aspect and
				// returned inline; showNewSelectedPicture reads it from the "data" extra under
				// request code 2.
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
				intent.setType("image/*");
				intent.putExtra("crop", "true");
				intent.putExtra("aspectX", 1);
				intent.putExtra("aspectY", 1);
				intent.putExtra("outputX", EBookImageUtil.COVER_WIDTH);
				intent.putExtra("outputY", EBookImageUtil.COVER_HEIGHT);
				intent.putExtra("return-data", true);
				startActivityForResult(Intent.createChooser(intent, "Select Picture"), 2);
			}
		}
	};
	
	/**
	 * The Toast is created only on the first call and shown again on later calls.
	 */
	private void showToast(Context context, String text, boolean isLongDuration) { 
		if (mToast == null) {
			mToast = Toast.makeText(context, text, isLongDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
		}
		mToast.show();
	}

	private void sendCoverChangeBroadcast(){
		// for sendBroadcast
		Intent bcIntent = new Intent("com.laputa.broadcast.action.bookCoverChange");
		sendBroadcast(bcIntent);
	}
	
	/**
	 * An empty path or a missing file offers removal from the shelf. A path ending in "pdf" opens
	 * PdfContainerActivity, a format LibBookImportManager supports opens FBReader, and anything
	 * else is only logged.
	 */
	private void tryOpeningBook(BookInfo bookInfo) {
		if (TextUtils.isEmpty(bookInfo.getBookDirPath())) {
			bookNotFound(bookInfo);
		} else {
			File bookFile = new File(bookInfo.getBookDirPath());
			if (bookFile.exists()) {
				// The check is case-sensitive and needs no dot, so "x.pdf" matches while "x.PDF"
				// goes on to the supported-format check.
				if (bookFile.getAbsolutePath().endsWith("pdf")) {
					openPdfBook(bookFile);
				} else if (LibBookImportManager.isSupportedBookFile(bookFile)) {
					openBook(bookInfo.getBookDirPath());
				} else {
					Log.w(TAG, bookFile.getPath() + " is not supported");
				}
			} else {
				bookNotFound(bookInfo);
			}
		}
	}
	
	/**
	 * Sends the file URI with the application/pdf type to this app's own PDF activity.
	 */
	private void openPdfBook(File bookFile) {
		Intent intent = new Intent();
		intent.setDataAndType(Uri.fromFile(bookFile), "application/pdf");
		intent.setClass(this, PdfContainerActivity.class);
		intent.setAction(Intent.ACTION_VIEW);
		startActivity(intent);
	}
	
	/**
	 * A variant that names the reader activities by package and class strings; it does nothing for
	 * an empty or missing path, and an ActivityNotFoundException is caught without any message.
	 */
	private void tryOpeningBook(String bookPath) {
		if (!TextUtils.isEmpty(bookPath)) {
			File bookFile = new File(bookPath);
			if (bookFile.exists()) {
				try {
					if (bookFile.getAbsolutePath().endsWith("pdf")) {
						Intent intent = new Intent();
						intent.setDataAndType(Uri.fromFile(bookFile), "application/pdf");
						intent.setClassName("cx.hell.android.pdfview", "OpenFileActivity");
						intent.setAction(Intent.ACTION_VIEW);
						startActivity(intent);
					} else if (LibBookImportManager.isSupportedBookFile(bookFile)) {
						Intent intent = new Intent();
						intent.setClassName("com.zalratec.laputa.client.epub", "FBReader");
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.setAction(Intent.ACTION_VIEW);
						intent.setData(Uri.parse(bookPath));
						startActivity(intent);
						startActivity(intent);
					} else {
						Log.w(TAG, bookFile.getPath() + " is not supported");
					}
				} catch (ActivityNotFoundException e) {
					
				}
			}
		}
	}
	
	private void bookNotFound(BookInfo bookInfo) {
		// The book is kept so that mOnBookNotFoundClickListener knows which record to delete.
		mCurrentBook = bookInfo;
		AlertDialog.Builder builder = new AlertDialog.Builder(BookShelfActivity.this);
		builder.setItems(new String []{getString(com.zalratec.areader.R.string.remove_from_shelf),}, mOnBookNotFoundClickListener);
		builder.setIcon(getResources().getDrawable(android.R.drawable.ic_menu_more));
		builder.setTitle(getString(com.zalratec.areader.R.string.dlg_title_book_not_found));
		builder.show();
	}

	/**
	 * Opens the EPUB reader with the book path as the data URI, clearing activities above it; when
	 * no reader activity is found it shows a toast.
	 */
	private void openBook(String bookPath) {

		try {
			Intent intent = new Intent(this, FBReader.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.setAction(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(bookPath));
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Toast toast = Toast.makeText(this, com.zalratec.areader.R.string.toast_epub, Toast.LENGTH_LONG);
			toast.show();
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		// Back is consumed and asks for confirmation before the shelf finishes; other keys go to
		// the superclass.
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			new AlertDialog.Builder(this)
	        .setIcon(com.zalratec.areader.R.drawable.icon)
	        .setTitle(com.zalratec.areader.R.string.app_name)
	        .setMessage(com.zalratec.areader.R.string.dlg_msg_exit_app)
	        .setPositiveButton(com.zalratec.areader.R.string.exit, new AlertDialog.OnClickListener() {
	            public void onClick(DialogInterface dialog, int whichButton) {
	                /* User clicked OK so do some stuff */
	            	BookShelfActivity.this.finish();
	            }
	        })
	        .setNegativeButton(com.zalratec.areader.R.string.cancel, null).show();
	        result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}
	// detect pro version
	private final int DOWNLOAD_PRO_VERSION_DIALOG	= 0 ;
	// for import and export feature to save book mark
    private final String KEY_MULTI_BOOKMARK_NUM = "keyMultiBookMarkNum";

	/**
	 * Its callbacks do nothing, so dialogs that use it simply close.
	 */
	private CancelListener mCancelListener = new CancelListener();
	
	/**
	 * The maximum index when scanning all VCard files in SD Card.
	 */
	private final int FILE_INDEX_MAXIMUM = 100;
	
	/**
	 * The minimum index when scanning all VCard files in SD Card.
	 */
	private final int FILE_INDEX_MINIMUM = 1;
	
	private String mFileNamePrefix = "";
	private String mFileNameSuffix = "";
	/**
	 * Export names are the prefix, the zero-padded index, the suffix and then this extension.
	 */
	private String mFileNameExtension = "lbm";
	
	/**
	 * Created in onCreate with only mFileNameExtension in it.
	 */
	private Set<String> mExtensionsToConsider = null;
	
    /**
     * Used for import vcard file in SD card.
     */
    private VCardScanThread mVCardScanThread;
    private VCardReadThread mVCardReadThread;
    /**
     * Progress dialog for scanning vcard from SD Card.
     */
    private ProgressDialog mProgressDialogForScanVCard;
	/**
	 * Progress dialog for reading vcard from SD Card.
	 */
	private ProgressDialog mProgressDialogForReadVCard;
    /**
     * List for all vcard files in SD Card.
     */
    private List<VCardFile> mAllVCardFileList;
	
	@Override
	protected Dialog onCreateDialog(int id) {
		// A dialog is built here only once per id until removeDialog is called for it, which is
		// why the dialogs that show scan results are removed after use.
		Dialog result = null;
		switch (id) {
		case DOWNLOAD_PRO_VERSION_DIALOG : 
			// All three buttons write IsDownLoadProVersion: Download and Later store true, and
			// Never Ask stores false. A failure to open the market link shows a toast.
			result = new AlertDialog.Builder(this)
            .setIcon(android.R.drawable.ic_menu_more)
            .setTitle("Laputa")
            .setMessage(R.string.dlg_msg_shelf_pro_version_tip)
            .setPositiveButton(R.string.download, new android.content.DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					SharedPreferences sharePref = getSharedPreferences("SHARE_PREF_NAME", MODE_PRIVATE);
					SharedPreferences.Editor editor = sharePref.edit();
					editor.putBoolean("IsDownLoadProVersion", true);
					editor.commit();
					Intent intent = null;
					try{
						intent = new Intent( Intent.ACTION_VIEW, Uri.parse("market://search?q=com.zalratec.laputa"));
						startActivity(intent);
					}catch(Exception e){
						Toast.makeText(BookShelfActivity.this, getString(R.string.toast_msg_can_not_find_market), Toast.LENGTH_LONG).show();
					}
	            }
			})
			.setNeutralButton(com.zalratec.areader.R.string.never_ask, new android.content.DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					SharedPreferences sharePref = getSharedPreferences("SHARE_PREF_NAME", MODE_PRIVATE);
					SharedPreferences.Editor editor = sharePref.edit();
					editor.putBoolean("IsDownLoadProVersion", false);
					editor.commit();
	            }
			})
			.setNegativeButton(com.zalratec.areader.R.string.later, new android.content.DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					SharedPreferences sharePref = getSharedPreferences("SHARE_PREF_NAME", MODE_PRIVATE);
					SharedPreferences.Editor editor = sharePref.edit();
					editor.putBoolean("IsDownLoadProVersion", true);
					editor.commit();
	            }
			})
			.create();
			break ;
			
			/*
			 * Import
			 */
		case R.id.dialog_searching_vcard:
            // Show a dialog watting to scan vcard of sdcard.
            if (mProgressDialogForScanVCard == null) {
                File sdcardDirectory = Environment.getExternalStorageDirectory();
                // The external storage root must exist, be a directory and be readable; otherwise
                // no dialog is returned and the no-SD-card dialog is shown.
                if (!sdcardDirectory.exists()
                        || !sdcardDirectory.isDirectory()
                        || !sdcardDirectory.canRead()) {
                    result = null;
                    showDialog(R.id.dialog_sdcard_not_found);
                } else {
                    mVCardScanThread = new VCardScanThread(sdcardDirectory);

                    String title = getString(R.string.searching_vcard_title);
                    String message = getString(R.string.searching_vcard_message);
                    mProgressDialogForScanVCard = ProgressDialog.show(BookShelfActivity.this, title,
                            message, true, false);
                    mProgressDialogForScanVCard.setOnCancelListener(mVCardScanThread);
                    // The thread starts only after the dialog field is set, because run dismisses
                    // that dialog when it ends.
                    mVCardScanThread.start();
                }
            }
            result = mProgressDialogForScanVCard;
            break;
            
        case R.id.dialog_sdcard_not_found:
        	String message = getString(R.string.dialog_msg_no_sdcard);
            result = new AlertDialog.Builder(BookShelfActivity.this)
                    .setTitle(R.string.dialog_title_no_sdcard)
                    .setMessage(message)
                    .setOnCancelListener(mCancelListener).setPositiveButton(
                            android.R.string.ok, mCancelListener).create();
            break;
            
        case R.id.dialog_vcard_not_found:
        	message = getString(R.string.dialog_msg_no_bookmarks_found);
            result = new AlertDialog.Builder(BookShelfActivity.this)
                    .setTitle(R.string.dialog_title_no_bookmarks_found)
                    .setMessage(message)
                    .setOnCancelListener(mCancelListener)
                    .setPositiveButton(android.R.string.ok, mCancelListener).create();
            break;
            
        case R.id.dialog_select_bookmark_file:
        	// Show selectable dialog as vcard file list
    		VCardSelectedListener listener = new VCardSelectedListener(true);
    		AlertDialog.Builder builder = new AlertDialog.Builder(BookShelfActivity.this);
    		builder.setIcon(getResources().getDrawable(R.drawable.ic_dialog_menu_generic));
    		builder.setTitle(getResources().getString(R.string.recover_bookmark_file));
    		
    		// Built from the finished scan's list; mHandler only posts this after a scan found at
    		// least one file, or after importOneVCardFromSDCard.
    		int size = mAllVCardFileList.size();
    		CharSequence[] items = new CharSequence[size];
    		for(int i=0; i<size; i++) {
    			VCardFile vcardFile = mAllVCardFileList.get(i);
    			SpannableStringBuilder stringBuilder = new SpannableStringBuilder();
    			stringBuilder.append(vcardFile.getName());
    			stringBuilder.append('\n');
    			int indexToBeSpanned = stringBuilder.length();
    			stringBuilder.setSpan(new RelativeSizeSpan(0.7f), indexToBeSpanned, stringBuilder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    			items[i] = stringBuilder;
    		}
    		// Multi-choice items with nothing checked; one listener takes both the checkbox
    		// toggles and the OK and Cancel buttons.
    		builder.setMultiChoiceItems(items, null, listener);
    		builder.setPositiveButton(com.zalratec.areader.R.string.ok, listener);
    		builder.setNegativeButton(com.zalratec.areader.R.string.cancel, listener);
    		result = builder.create();
            break;
            
        case R.id.dialog_import_bookmark_file:
        	// Show progress dialog for importing vcard file to database.
            if (mProgressDialogForReadVCard == null) {
                String title = getString(R.string.dialog_title_importing_bookmarks);
                message = getString(R.string.dialog_msg_imiporting_bookmarks);

                mProgressDialogForReadVCard = new ProgressDialog(BookShelfActivity.this);
                mProgressDialogForReadVCard.setTitle(title);
                mProgressDialogForReadVCard.setMessage(message);
                mProgressDialogForReadVCard.setMax(mSelectBookMarkFileNum);
                mProgressDialogForReadVCard.setProgress(0);
                mProgressDialogForReadVCard.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                mProgressDialogForReadVCard.setOnCancelListener(mVCardReadThread);
                // The read thread starts only after the dialog is set up, because it advances this
                // dialog's progress.
                mVCardReadThread.start();
            }
            result = mProgressDialogForReadVCard;
            break;
            
        case R.id.fail_reason_too_many_vcard:
        	result = new AlertDialog.Builder(BookShelfActivity.this)
            .setTitle(R.string.dialog_title_exporting_bookmark_failed)
            .setMessage(getString(R.string.dialog_msg_exporting_bookmark_failed_part_1, getString(R.string.fail_reason_too_many_bookmark)))
            .setPositiveButton(android.R.string.ok, mCancelListener).create(); 
            break;
            
        case R.id.dialog_no_bookmarks_info_in_database:
        	result = new AlertDialog.Builder(BookShelfActivity.this)
            .setTitle(R.string.dialog_title_no_bookmarks_info_in_database)
            .setMessage(R.string.dialog_msg_no_bookmarks_info_in_database)
            .setPositiveButton(android.R.string.ok, mCancelListener).create(); 
            break;
            
		default :
			// Ids not handled here go to the superclass.
			result = super.onCreateDialog(id);
			break;
		}
		
		return result;
	}
    
    /**
     * This listener will be used as the listener of choose VCard file list dialog.
     *
     */
    private class VCardSelectedListener implements DialogInterface.OnClickListener, DialogInterface.OnMultiChoiceClickListener {
    	/**
    	 * The index tapped last, used only when no selection set exists.
    	 */
    	private int mCurrentIndex = 0;
    	/**
    	 * Only created in multi-select mode; dialog_select_bookmark_file always builds the
    	 * listener that way.
    	 */
    	private Set<Integer> mSelectedIndexSet;
    	
    	public VCardSelectedListener(boolean multipleSelect) {
    		if(multipleSelect) {
    			mSelectedIndexSet = new HashSet<Integer>();
    		}
    	}
    	@Override
    	public void onClick(DialogInterface dialog, int which) {
    		// In multi-select mode the files are gathered in list order, not tap order: choosing 2
    		// and then 0 imports file 0 and then file 2.
    		if(which == AlertDialog.BUTTON_POSITIVE) {
    			if(mSelectedIndexSet != null) {
					List<VCardFile> selectedVCardFileList = new ArrayList<VCardFile>();
					int size = mAllVCardFileList.size();
					for (int i = 0; i < size; i++) {
						if (mSelectedIndexSet.contains(i)) {
							selectedVCardFileList.add(mAllVCardFileList.get(i));	
						}
					}
					importMultipleVCardFromSDCard(selectedVCardFileList);
				} else {
					String canonicalPath = mAllVCardFileList.get(mCurrentIndex).getPath();
					Uri uri = Uri.parse("file://" + canonicalPath);
					importOneVCardFromSDCard(uri);	
				}
    			// Removing the dialog lets the next scan rebuild it from the new file list.
    			removeDialog(R.id.dialog_select_bookmark_file);
    		} else if(which == AlertDialog.BUTTON_NEGATIVE) {
    			// Cancel select.
    			removeDialog(R.id.dialog_select_bookmark_file);
    		} else {
    			// An item tap toggles its index in the selection set.
    			mCurrentIndex = which;
	    		if(mSelectedIndexSet !=null ) {
	    			if(mSelectedIndexSet.contains(which)) {
	    				mSelectedIndexSet.remove(which);
	    			} else {
	    				mSelectedIndexSet.add(which);
	    			}
	    		}
    		}
    	}

		@Override
		public void onClick(DialogInterface dialog, int which, boolean isChecked) {
			if(mSelectedIndexSet != null) {
				// The handler delegates only when the set disagrees with isChecked, so the toggle
				// in the other onClick brings them back in line and never flips twice.
				if(mSelectedIndexSet.contains(which) != isChecked) {
					onClick(dialog, which);
				}
			}
		}
    }
    
    /**
     * Import multiple bookmarks. 
     *
     */
	private class ImportBookMarkAsyncTask extends AsyncTask<String, Void, Void> {
		@Override
		protected Void doInBackground(String ...filePaths) {
			// The bookmark file name is mapped to a full path by SDCardIO before the database
			// imports it.
			BooksDatabase.Instance().importBookMarks(SDCardIO.getBookMarkFilePath(filePaths[0]));
			return null;
		}
		
	}
	private class ExportBookMarkAsyncTask extends AsyncTask<String, Void, Void> {
		@Override
		protected Void doInBackground(String ...filePaths) {
			// Export writes to the full path passed in, taken from mTargetFilePath.
			BooksDatabase.Instance().exportBookMarks(filePaths[0]);
			return null;
		}
		
	}
    
    /**
     * This thread will be used to scan all vcard files in SD Card.
     *
     */
    private class VCardScanThread extends Thread implements DialogInterface.OnCancelListener,
            DialogInterface.OnClickListener {

    	/**
    	 * The delay between the scan dialog closing and the file list dialog opening.
    	 */
    	private final int DELAY_TIME_DISMISS_DIALOG = 2000;
    	
        private boolean mCanceled = false;
        private boolean mGotIOException = false;
        /**
         * Canonical paths already visited, so a directory reached through a link is walked only
         * once, which prevents loops.
         */
        private Set<String> mCheckedPaths;
        private File mRootDirectory;
        private PowerManager.WakeLock mWakeLock;

        public VCardScanThread(File sdcardDirectory) {
            mRootDirectory = sdcardDirectory;
    		mCheckedPaths = new HashSet<String>();
    		PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE); 
            // The wake lock keeps the screen on, dimmed, while the scan walks the card.
            mWakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, TAG);
        }

        @Override
        public void run() {
        	// A new list for each run replaces the results of any earlier scan.
        	mAllVCardFileList = new ArrayList<VCardFile>();
            try {
                // The lock is acquired inside the try, so the finally block releases it however
                // the walk ends.
                mWakeLock.acquire();
                getVCardFileRecursively(mRootDirectory);
            } catch (CanceledException e) { // NOPMD
            	mCanceled = true;
            } catch (IOException e) {
                mGotIOException = true;
            } finally {
                mWakeLock.release();
            }
            
            // A cancelled scan drops its partial results.
            if (mCanceled) {
            	mAllVCardFileList = null;
            }

            // The dialog field is cleared, and the dialog is removed at the end, so the next
            // import builds a new scan dialog and thread.
            mProgressDialogForScanVCard.dismiss();
            mProgressDialogForScanVCard = null;
            
            // After an IOException no result dialog follows; a cancel closes the activity.
            if (!mGotIOException) {
                // Show some dialogs for result
                if (mCanceled) {
                    finish();
                } else {
                    int size = mAllVCardFileList.size();
                    // No files shows the not-found dialog; otherwise the selection list opens
                    // after DELAY_TIME_DISMISS_DIALOG.
                    if (size == 0) {
                        mHandler.sendEmptyMessage(MSG_SHOW_SCAN_BOOKMARK_FAILED);
                    } else {
                    	// Show vCard selection dialog after the scan dialog is dismissed.
                    	Message msg = new Message();
                    	msg.what = MSG_SHOW_BOOKMARK_FILE_LIST_DIALOG;
                    	mHandler.sendMessageDelayed(msg,DELAY_TIME_DISMISS_DIALOG);
                        }
                    }
                }
            removeDialog(R.id.dialog_searching_vcard);
            }

        /**
         * Get all vcard files' recursively, and put them into mAllVCardFileList
         * in BookShelfActivity.
         */
        private void getVCardFileRecursively(File directory) throws CanceledException, IOException {
            // Cancellation is checked before each directory and each entry, so a cancel stops the
            // walk quickly.
            if (mCanceled) {
                return;
            }

            File [] files = directory.listFiles();
            // listFiles returns null for a directory it cannot read, and that directory is
            // skipped.
            if (files == null) {
                Log.w(TAG, "listFiles() returned null (directory: " + directory + ")");
                return;
            }
            for (File file : directory.listFiles()) {
                if (mCanceled) {
                    return;
                }
                
                // getCanonicalPath can throw IOException, which ends the whole scan with
                // mGotIOException set.
                String canonicalPath = file.getCanonicalPath();
                if (!mCheckedPaths.contains(canonicalPath)) {
                    mCheckedPaths.add(canonicalPath);

                    if (file.isDirectory()) {
                        getVCardFileRecursively(file);
                    } else if (canonicalPath.toLowerCase().endsWith(".lbm") 
                            && file.canRead()) {
                    	String fileName = file.getName();
                        VCardFile vcardFile = new VCardFile(fileName, canonicalPath);
                        mAllVCardFileList.add(vcardFile);
                    }
                }
            }
        }

        private class CanceledException extends Exception {
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            // Sets the flag that the recursive walk polls.
            mCanceled = true;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Only the negative button cancels the scan.
            if (which == DialogInterface.BUTTON_NEGATIVE) {
                mCanceled = true;
            }
        }
    }
    
    /**
     * Read vcard to database.
     *
     */
    private class VCardReadThread extends Thread implements DialogInterface.OnCancelListener {      
      private List<VCardFile> mSelectedVCardFileList;	
      private PowerManager.WakeLock mWakeLock;  
      /**
       * Import one vcard file, which is from SD Card.
       * @param uri
       */
      public VCardReadThread(Uri uri) {
    	  init();
      }
      
      /**
       * Import multiple vcard files, which are from SD Card.
       * @param selectedVCardFileList
       */
      public VCardReadThread(List<VCardFile> selectedVCardFileList) {
          mSelectedVCardFileList = selectedVCardFileList;
          init();
      }
      
      private void init() {
    	  PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE); 
          mWakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, TAG);
      }
      
      /**
       * Releases the wake lock if it is still held when the thread object is finalized.
       */
      @Override
      public void finalize() {
          if (mWakeLock != null && mWakeLock.isHeld()) {
              mWakeLock.release();
          }
      }

      @Override
      public void run() {
          // Imports the files one at a time and advances the bar after each. With three files the
          // third step brings progress to 3, which equals mSelectBookMarkFileNum, so
          // MSG_SHOW_IMPORT_FINISH closes the dialog.
          for(VCardFile vcardFile : mSelectedVCardFileList) {
              String path = vcardFile.getPath();
              
              BooksDatabase.Instance().importBookMarks(path);
              mProgressDialogForReadVCard.incrementProgressBy(1);
              if(mProgressDialogForReadVCard.getProgress() == mSelectBookMarkFileNum) {
            	  mHandler.sendEmptyMessage(MSG_SHOW_IMPORT_FINISH);	
              }
          }
      }

      @Override
      public void onCancel(DialogInterface dialog) {
      }
    }
    
    /**
     * Its callbacks do nothing, so a dialog that uses it just closes.
     */
    private class CancelListener
			implements DialogInterface.OnClickListener,
					   DialogInterface.OnCancelListener {
		public void onClick(DialogInterface dialog, int which) {
		}
	
		public void onCancel(DialogInterface dialog) {
		}
	}
    
    private void importMultipleVCardFromSDCard(List<VCardFile> selectedVCardFileList) {
		// An empty selection does nothing, and the selection dialog has already been removed.
		if(selectedVCardFileList.size() > 0 ) {
			mVCardReadThread = new VCardReadThread(selectedVCardFileList);
			Message msg = new Message();
	        Bundle bundle = new Bundle();
	        // The count goes in the message bundle; mHandler copies it into mSelectBookMarkFileNum
	        // before it shows the progress dialog.
	        bundle.putInt(KEY_MULTI_BOOKMARK_NUM, selectedVCardFileList.size());
	        msg.setData(bundle);
	        msg.what = MSG_SHOW_IMPORT_MULTI_BOOKMARK_DIALOG;
	        mHandler.sendMessage(msg);
		}
	}
    private void importOneVCardFromSDCard(final Uri uri) {
		// The thread is created on the main thread, and the handler then shows the file selection
		// dialog.
		runOnUIThread(new Runnable() {
            @Override
            public void run() {
            	 mVCardReadThread = new VCardReadThread(uri);
                 mHandler.sendEmptyMessage(MSG_SHOW_IMPORT_BOOKMARK_DIALOG);
            }
        });
    }
	
	/**
	 * Guide user download pro version
	 */
	private void checkProVersion() {
		ConfigManager configManager = ConfigManager.getInstance();
		// When ConfigManager reports true, dialog 0 is removed and then shown, so it is built
		// again.
		boolean needShowDialog = configManager.hasDownloadProVersion();
		
		if (needShowDialog) {
			removeDialog(0);
			showDialog(0);
		}
	}
	
	/**
	 * For change book cover
	 */
	private void showNewSelectedPicture(Intent data) {

		Bitmap photoTemp = null;
		Bundle extras = null;
		if (data != null) {
			extras = data.getExtras();
		}

		// Nothing happens when the picker returned no "data" bitmap, for example when it was
		// cancelled.
		if (extras != null && extras.getParcelable("data") != null) {
			photoTemp = (Bitmap) extras.getParcelable("data");
			// The returned image is scaled to exactly COVER_WIDTH by COVER_HEIGHT, and the
			// temporary bitmap is recycled after the copy.
			Bitmap photo = Bitmap.createScaledBitmap(photoTemp, EBookImageUtil.COVER_WIDTH, EBookImageUtil.COVER_HEIGHT, false);
					
			// Delete temp bmp which is not used
			photoTemp.recycle();
					
			try {
				// Any failure while saving, clearing the cache, updating the database or
				// broadcasting shows the change-failed toast.
				SDCardIO.saveBitmapToFile(mCurrentBook.getBookCoverPath(), photo);
				/** 
	             * Should delete the old cached cover 
	             * otherwise the cover will not update in shelf view when scroll.
	             */
	            EBookImageUtil.deleteCachedCover(mCurrentBook.getBookCoverPath());
				mDatabaseManager.updateBook(mCurrentBook);
				sendCoverChangeBroadcast();
				
			}
			catch (Exception e)
			{
				Toast.makeText(BookShelfActivity.this, R.string.change_book_cover_failed, Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	/**
	 * For the detail info of current book
	 */
	private void showBookDetailInfo(Intent data) {
		
		// Copies the name, author, cover path and book path from the returned book into
		// mCurrentBook, updates the database by id and swaps in a fresh cursor. Without the extra
		// it shows the invalid-characters toast.
		if (data != null && data.getSerializableExtra(BOOK_AFTER_UPDATED) != null) {
			
			BookInfo tempBook = (BookInfo) data.getSerializableExtra(BOOK_AFTER_UPDATED);
			
			mCurrentBook.setBookName(tempBook.getBookName());
			mCurrentBook.setBookAuthorName(tempBook.getBookAuthorName());	
			mCurrentBook.setBookCoverPath(tempBook.getBookCoverPath());
			mCurrentBook.setBookDirPath(tempBook.getBookDirPath());
			
			/** 
             * Should delete the old cached cover 
             * otherwise the cover will not update in shelf view when scroll.
             * The cover path here will not change.
             */
            EBookImageUtil.deleteCachedCover(mCurrentBook.getBookCoverPath());
			DatabaseManager.getInstance(this).updateBookById(mCurrentBook);
			// A new cursor makes the grid rebind with the updated record.
			ShelfBookCursorAdapter cursorAdapter = (ShelfBookCursorAdapter) mShelvesView.getAdapter();
			cursorAdapter.changeCursor(getCursor());
		} else {
			
			Toast.makeText(BookShelfActivity.this, R.string.toast_invalid_chars, Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Choose the appropriate file path based on the experience.
	 * <p>
	 * It only considers the files with the extensions in the set of 
	 * mExtendsionsToConsider.
	 * 
	 * @param destDirectory	the destination directory path.
	 * @return	the appropriate file path.
	 */
	private String getAppropriateFilePath(String destDirectory) {
		String appropriateFilePath = null;
		// Counts the digits of FILE_INDEX_MAXIMUM: 100 becomes 10, then 1, then 0, which gives a
		// width of 3.
		int fileNumberStringLength = 0;
		int tmp = FILE_INDEX_MAXIMUM;
		String body = null;
		while (tmp > 0) {
			fileNumberStringLength++;
			tmp /= 10;
		}

		// With width 3 the format is "%s%03d%s", so index 7 becomes "007" between the prefix and
		// the suffix.
		String bodyFormat = "%s%0" + fileNumberStringLength + "d%s";

		// Tries indices 1 to 100 and takes the first where no file exists under any considered
		// extension. If "…001.lbm" and "…002.lbm" exist, index 3 is chosen.
		OUTER_LOOP : for (int i = FILE_INDEX_MINIMUM; i <= FILE_INDEX_MAXIMUM; i++) {
			boolean fileNotExist = true;
			for (String possibleExtension : mExtensionsToConsider) {
				body = String.format(bodyFormat, mFileNamePrefix, i, mFileNameSuffix);
				File file = new File(String.format("%s/%s.%s", destDirectory, body, possibleExtension));
				if (file.exists()) {
					fileNotExist = false;
					break;
				}
			}

			if (fileNotExist) {
				appropriateFilePath = String.format("%s/%s.%s", destDirectory, body, mFileNameExtension);
				break OUTER_LOOP;
			}
		}
		
		// When all 100 names are taken the failure dialog is shown and null is returned.
		if (appropriateFilePath == null) {
			showDialog(R.id.fail_reason_too_many_vcard);
		}
		
		return appropriateFilePath;
	}
	
	/**
	 * The last orientation applied to the grid; -1 until the first call.
	 */
	private int mFormalOrientation = -1;
	
	@Override
    public void onConfigurationChanged(Configuration newConfig) {
    	resetShelfViewLayout(newConfig);
    	super.onConfigurationChanged(newConfig);
    }
	
	/**
	 * Landscape gives 5 columns and portrait gives 3; any other orientation keeps the columns but
	 * is still recorded as applied.
	 */
	private void resetShelfViewLayout(Configuration newConfig) {
		int currentOrientation = newConfig.orientation;
		if(currentOrientation != mFormalOrientation) {
			if(currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
				mShelvesView.setNumColumns(5);
			} else if(currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
				mShelvesView.setNumColumns(3);
			}
			mFormalOrientation = currentOrientation;
		}
	}
	
	private DialogInterface.OnClickListener mOnBookNotFoundClickListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// The only item, index 0, deletes the record by book name and swaps in a fresh cursor
			// so the grid drops it.
			switch(which) {
			case 0:
				if(mDatabaseManager == null) {
					mDatabaseManager = DatabaseManager.getInstance(BookShelfActivity.this);
				}
				mDatabaseManager.deleteBookByBookName(mCurrentBook.getBookName());
				ShelfBookCursorAdapter cursorAdapter = (ShelfBookCursorAdapter) mShelvesView.getAdapter();
		    	cursorAdapter.changeCursor(getCursor());
				break ;
			default :
				break;
			}
		}};

		/**
		 * Broadcast Receiver Class
		 */
		private final BroadcastReceiver broadcastRec = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String sdCardHasMounted ;
				if (intent.getAction().equals(Intent.ACTION_MEDIA_MOUNTED)) {
					sdCardHasMounted = getString(R.string.sdcard_has_mounted);
					Toast.makeText(BookShelfActivity.this, sdCardHasMounted, Toast.LENGTH_SHORT).show();
					EBookImageUtil.cleanupCache();
					mScrollHandler.sendEmptyMessageDelayed(MSG_UPDATE_BOOK_COVERS, DELAY_SHOW_BOOK_COVERS);
				}
			}
		};
}
