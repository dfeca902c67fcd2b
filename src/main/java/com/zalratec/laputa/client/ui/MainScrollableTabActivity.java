/*
 * Hosts the app's swipeable tab screen and is the entry point for opening books handed to the app.
 * onCreate first checks the SD card: if it is not ready, a dialog activity is launched and no tabs
 * are built; otherwise the shelf tab is added, the starting tab is read from the intent extras,
 * and a launching URI is routed either to a reader or PDF viewer (file) or to the download service
 * (http). mCurrentTab and mIsBack are set by onCreate, onNewIntent and onTabChanged, and
 * onPostResume applies them by showing that page. The SD-card receiver is registered in onCreate
 * and unregistered in onDestroy.
 */
package com.zalratec.laputa.client.ui;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import com.zalratec.areader.R;
import com.zalratec.laputa.client.business.impl.LibBookImportManager;
import com.zalratec.laputa.client.epub.FBReader;
import com.zalratec.laputa.client.exception.UncaughtExceptionHandler;
import com.zalratec.laputa.client.ui.ebookonline.EBookOnlineActivity;
import com.zalratec.laputa.client.ui.library.LibCategoryActivity;
import com.zalratec.laputa.client.ui.pdf.PdfContainerActivity;
import com.zalratec.laputa.client.ui.shelf.BookShelfActivity;
import com.zalratec.laputa.client.view.ScrollListener;
import com.zalratec.laputa.client.view.ScrollableTabActivity;
import com.zalratec.laputa.client.view.ScrollableTabHost;
import com.zalratec.laputa.model.BookInfo;
import com.zalratec.laputa.model.netdata.NetCategoryExtend;
import com.zalratec.laputa.model.netdata.NetCategoryInfo;
import com.zalratec.laputa.service.downloadbook.NetBookDownLoadService;
import com.zalratec.laputa.util.Log;
import com.zalratec.laputa.util.sdcard.SDCardIO;

import java.io.File;

/**
 * 
 * @ClassName: MainScrollableTabActivity
 * @Description: 主Activity，承载可滑动的tab
 * 
 */
public class MainScrollableTabActivity extends ScrollableTabActivity implements
		ScrollableTabHost.OnTabChangeListener
{
	private ScrollableTabHost mScrollableTabHost;
	// SD卡未挂载对话框的请求码
	public static final int REQUEST_CODE_SDCARD_UNMOUNTED = 102;
	// 当前tab
	private int mCurrentTab = PAGE_BOOK_SHELF;

	public static final String KEY_TAB_ACTIVITY_SHOW = "tabActivityShow";
	public static final int PAGE_BOOK_LIBRARY = 0;
	public static final int PAGE_BOOK_SHELF = 1;
	public static final int PAGE_ONLINE = 2;

	public static MainScrollableTabActivity sInstance;
	// 表示是否形成回退
	private boolean mIsBack = true;
	// 提示对话框是否显示
	private boolean mIsPopWindowShowing = false;
	private BroadcastReceiver mSdCardStateReceiver = null;
	private final int UNSCROLLABLE_AREA_Y = 200;
	private boolean mIsfirstTime = true;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Replaces the handler for uncaught exceptions on every thread of the process, not only
		// this activity's.
		Thread.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandler(this));
		setContentView(R.layout.tabs);
		DisableCacheUtil.disableCache(getWindow().getDecorView());

		// Static reference to the most recently created instance, so other code can reach this
		// activity, for example to call flingToPage.
		sInstance = this;
		mScrollableTabHost = getTabHost();

		// With no SD card the tabs are never created and the intent's extras and URI are ignored,
		// but the receiver below is still registered.
		if (!SDCardIO.isSDCardPrepared())
		{
			showSdCardUnmountMessage();
		}
		else
		{
			initContentView();

			Bundle bundle = getIntent().getExtras();
			if (bundle != null)
			{
				// Bundle.getInt returns 0 when the key is absent, so extras without this key
				// select PAGE_BOOK_LIBRARY (0), not the shelf.
				mCurrentTab = bundle.getInt(KEY_TAB_ACTIVITY_SHOW);
				// Tells onPostResume that a specific page was requested and must be shown on the
				// next resume.
				mIsBack = false;
			}

			Uri uri = getIntent().getData();
			if (uri != null)
			{
				doWithTriggerURI(uri);
			}
		}
		// Registered on both branches, so the unconditional unregister in onDestroy always has a
		// receiver to remove.
		registerSdCardStateReceiver();
	}

	private void registerSdCardStateReceiver()
	{
		mSdCardStateReceiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				// One card removal can deliver several of the filtered actions; the flag set after
				// the first launch stops later broadcasts from opening the dialog again.
				if (!mIsPopWindowShowing)
				{
					showSdCardUnmountMessage();
					mIsPopWindowShowing = true;
				}
			}
		};

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		intentFilter.addAction(Intent.ACTION_MEDIA_EJECT);
		intentFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
		// Media broadcasts carry a file: data URI, and an IntentFilter with actions but no data
		// scheme would not match them.
		intentFilter.addDataScheme("file");

		registerReceiver(mSdCardStateReceiver, intentFilter);
	}

	private void unregisterSdCardStateReceiver()
	{
		unregisterReceiver(mSdCardStateReceiver);
	}

	private void showSdCardUnmountMessage()
	{
		Intent intent = new Intent(getBaseContext(), SdcardUnmountedDialogActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivityForResult(intent, REQUEST_CODE_SDCARD_UNMOUNTED);
	}

	/**
	 * Chooses by the URI's text prefix; any scheme other than file or http is ignored.
	 */
	private void doWithTriggerURI(Uri uri)
	{
		if (uri != null)
		{
			String string = uri.toString();
			if (string.startsWith("file"))
			{
				BookInfo book = new BookInfo();
				String path = uri.getPath();
				book.setBookDirPath(path);
				// Keeps the text from the last "/" onward (the slash included), then drops
				// everything from the last "." so the extension is not part of the name.
				String bookname = path.substring(path.lastIndexOf("/"));
				if (bookname.lastIndexOf(".") >= 0)
				{
					bookname = bookname.substring(0, bookname.lastIndexOf("."));
				}
				book.setBookName(bookname);
				tryOpeningBook(book);
			}
			else if (string.startsWith("http"))
			{
				downloadBookService(uri);
			}
		}
	}

	/**
	 * Wraps a bare download URL in a NetCategoryInfo so the download service can treat it like a
	 * catalogue entry; a URL ending in "/dir/book.epub" gets the title "book.epub".
	 */
	private void downloadBookService(Uri uri)
	{
		NetCategoryInfo netcategory = new NetCategoryInfo();
		netcategory.setLink(uri.toString());
		netcategory.setTitle(uri.toString().substring(uri.toString().lastIndexOf('/') + 1));
		NetCategoryExtend extend = new NetCategoryExtend();
		extend.setLinkDownloadEPUB(uri.toString());
		netcategory.setCategoryExtend(extend);
		Intent i = new Intent(this, NetBookDownLoadService.class);
		// NetBookDownLoadService reads these three extras to decide how to download and whether to
		// place the result directly on the shelf.
		i.putExtra("keyDownloadType", 4);
		i.putExtra("bookForDownload", netcategory);
		i.putExtra("isDirectDownloadToShlef", true);

		startService(i);
	}

	private void startReadActivity(BookInfo book)
	{
		Intent i = new Intent(this, FBReader.class);
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		i.setAction(Intent.ACTION_VIEW);
		i.setData(Uri.parse(book.getBookDirPath()));
		startActivityForResult(i, 0);
	}

	/**
	 * Does nothing when the path is empty or the file does not exist; a path ending in "pdf" goes
	 * to the PDF viewer, other files only if the import manager reports the format as supported,
	 * and the rest are just logged.
	 */
	private void tryOpeningBook(BookInfo bookinfo)
	{

		if (!TextUtils.isEmpty(bookinfo.getBookDirPath()))
		{
			File file = new File(bookinfo.getBookDirPath());
			if (file.exists())
			{
				// Case-sensitive suffix test, so "book.PDF" is not routed here and falls through
				// to the supported-format check.
				if (file.getAbsolutePath().endsWith("pdf"))
				{
					openPdfBook(file);
				}
				else if (LibBookImportManager.isSupportedBookFile(file))
				{
					openBook(bookinfo.getBookDirPath());
				}
				else
				{
					Log.w("MainScorllableActivity", file.getPath() + " is not supported");
				}
			}
		}
	}

	private void openPdfBook(File file)
	{
		Intent viewIntent = new Intent();
		viewIntent.setDataAndType(Uri.fromFile(file), "application/pdf");
		viewIntent.setClass(MainScrollableTabActivity.this, PdfContainerActivity.class);
		viewIntent.setAction(Intent.ACTION_VIEW);
		startActivity(viewIntent);
	}

	private void openBook(String bookPath)
	{
		try
		{
			Intent i = new Intent(this, FBReader.class);
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); // 打开已在栈中的activity时，会先清除其上所有activity
			i.setAction(Intent.ACTION_VIEW);
			i.setData(Uri.parse(bookPath));
			startActivity(i);
		}
		catch (ActivityNotFoundException e)
		{
			Toast.makeText(this, R.string.toast_epub, Toast.LENGTH_LONG).show();
		}
	}

	private void initContentView()
	{
		// 初始化底部的tab
		setupTabShelf();
	}

	/**
	 * Handles re-delivery to the existing instance: extras select the page to show on the next
	 * resume, and a non-zero notification id asks the download service to stop that task.
	 */
	@Override
	protected void onNewIntent(Intent intent)
	{
		Bundle bundle = intent.getExtras();
		if (bundle != null)
		{
			mCurrentTab = intent.getExtras().getInt(KEY_TAB_ACTIVITY_SHOW);
			mIsBack = false;
			int nid = bundle.getInt("keyTaskNotificationId");
			// getInt yields 0 when the key is missing, so 0 means no download task to stop.
			if (nid != 0)
			{

				Log.e("MainScrollableTabActivity", "task id = " + nid);
				Intent i = new Intent("com.laputa.action.stopdownload");
				Bundle bd = new Bundle();
				bd.putInt("keyTaskNotificationId", nid);
				i.putExtras(bd);
				sendBroadcast(i);
			}
		}
		super.onNewIntent(intent);
	}

	private void setupTabLibrary()
	{
		Intent intent = new Intent(this, LibCategoryActivity.class);
		mScrollableTabHost
				.addTab(mScrollableTabHost.newTabSpec("tab1").setIndicator("Tab1").setContent(intent));
	}

	private void setupTabShelf()
	{
		Intent intent = new Intent(this, BookShelfActivity.class);
		mScrollableTabHost
				.addTab(mScrollableTabHost.newTabSpec("tab2").setIndicator("Tab2").setContent(intent));
	}

	private void setupTabEbookOnline()
	{
		Intent intent = new Intent(this, EBookOnlineActivity.class);
		ScrollListener scrollListener = new ScrollListener()
		{
			@Override
			public boolean canScroll(int x, int y, int oldx, int oldy)
			{
				return y > getResources().getDisplayMetrics().heightPixels / 2
						|| y < UNSCROLLABLE_AREA_Y ? true : false;
			}
		};
		mScrollableTabHost.addTab(mScrollableTabHost.newTabSpec("tab3").setIndicator("Tab3")
				.setContent(intent).setScrollListener(scrollListener));
	}

	@Override
	public void onTabChanged(String tabId)
	{
		final View cv = mScrollableTabHost.getCurrentView();
		// Keeps mCurrentTab in step with user swipes so a later forced showPage uses the page the
		// user is on.
		mCurrentTab = mScrollableTabHost.getCurrentTab();
		if (cv != null)
		{
			cv.requestLayout();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// The back key is consumed and never reaches the default handling, so back never closes
		// this activity; every other key goes to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			return true;
		}
		else
		{
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	protected void onPostResume()
	{
		super.onPostResume();
		// Only the first resume or one following a page request from extras jumps to mCurrentTab;
		// resetting both flags keeps ordinary resumes on whatever page is showing.
		if (mIsfirstTime || mIsBack == false)
		{
			mScrollableTabHost.getTabContentView().showPage(mCurrentTab);
			mIsBack = true;
			mIsfirstTime = false;
		}

	}

	/**
	 * Animated move to a page, unlike the immediate showPage used in onPostResume.
	 */
	public void flingToPage(int changePage)
	{
		ScrollableTabHost h = getTabHost();
		h.getTabContentView().flingToPage(changePage);
	}

	@Override
	protected void onDestroy()
	{
		// Tabs are cleared and the receiver unregistered before the superclass tears the activity
		// down.
		mScrollableTabHost.clearAllTabs();

		unregisterSdCardStateReceiver();
		super.onDestroy();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}
}
