/*
 * Shows the details of one online book passed in the launching intent and lets the user download
 * it, open its purchase link or go back to the main tabs. The book arrives as a serializable extra
 * in onCreate, and without it the activity finishes. Downloads run in NetBookDownLoadService: the
 * activity starts the service with the book as an extra, and the service's search, progress and
 * completion broadcasts reach NetBookDownLoadReceive, which forwards them as mHandler messages so
 * widget updates happen on the main thread. Each onStart rebuilds the progress dialog and button
 * state and sends the service a search request for this book, so initContentView must have run
 * before it. Network loss and SD card removal are watched through a status listener and a second
 * receiver, and each leads to a prompt.
 */
package com.zalratec.laputa.client.ui.ebookonline;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalratec.areader.R;
import com.zalratec.laputa.client.exception.UncaughtExceptionHandler;
import com.zalratec.laputa.client.ui.DisableCacheUtil;
import com.zalratec.laputa.client.ui.MainScrollableTabActivity;
import com.zalratec.laputa.client.ui.SdcardUnmountedDialogActivity;
import com.zalratec.laputa.manager.image.RemoteImageLoaderService;
import com.zalratec.laputa.model.DownloadTask;
import com.zalratec.laputa.model.netdata.NetCategoryInfo;
import com.zalratec.laputa.service.downloadbook.NetBookDownLoadService;
import com.zalratec.laputa.util.StringUtil;
import com.zalratec.laputa.util.network.NetworkStatusWatcher;
import com.zalratec.laputa.util.sdcard.SDCardIO;

import java.io.File;

/**网络上的Book信息，下载时所用的Activity*/
public class NetBookDetailActivity extends Activity {

	public final static String KEY_SEARCH_NAME = "searchForBooks";
	//是否是每日推荐跳转过来.
	public static  final String KEY_IS_FROM_DAILY_RECOMMEND = "key_is_from daily_recommend"; 
	private static final int REQUEST_SEARCH = 3;
	public static final int RESULT_SEARCH = 61680;
	/**
	 * Launching intent, kept from onCreate.
	 */
	private Intent intent;
	
	/**
	 * Created in initContentView; LoadImageTask recreates it if it is still null.
	 */
	private RemoteImageLoaderService mRemoteImageLoaderService;
	
	
	/**
	 * The bar and its percentage text live inside mProgressDialog's view; all three are built once
	 * by initprogressdialog and then updated by onProgressValueChange.
	 */
	private ProgressBar mDownloadProgressBar;
	private TextView mProgressTextView;	
	private AlertDialog mProgressDialog;
	/**
	 * Registered in onStart and unregistered in onStop, so each visible period has exactly one
	 * registration.
	 */
	private SDcardIntentReceiver mSDcardIntentReceiver = new SDcardIntentReceiver();
	private NetworkStatusWatcher mNetworkStatusWatcher;
	/**
	 * Built at field initialisation, so it is never null; registered in onCreate and unregistered
	 * in onDestroy.
	 */
	private NetBookDownLoadReceive mNetBookDownLoadReceiver = new NetBookDownLoadReceive();
	private Button mDownLoadButton;
	private Button mBuyButton;
	private ImageView mBuyDownloadImageView;
	private LinearLayout mContainerShowOnShelf;
	private CheckBox mCBoxShowOnShelf;
	private Button mBtnHome;
	private final String TAG = NetBookDetailActivity.class.getSimpleName();
	/**网络状态监听*/
	private NetworkStatusWatcher.StatusListener statusListener = new NetworkStatusWatcher.StatusListener() {

		@Override
		public void onNetworkStatusChange(boolean networkAvailable) {
			// Only a lost connection is acted on; regaining the network changes nothing. Posting
			// to mHandler makes the dialog open on the main thread whatever thread the watcher
			// calls from.
			if (!networkAvailable) {
				mHandler.sendEmptyMessage(MSG_NETWORK_NOT_AVAILABLE);
			}
		}
	};
	/**
	 * Message codes for mHandler; each broadcast or background result is mapped to one of these.
	 */
	private final int MSG_REFRESH_COVER_IMAGE = 1;
	private final int MSG_NETWORK_NOT_AVAILABLE = 2;
	private final int MSG_SEACHDOWNLOAD = 3;
	private final int MSG_PROGRESS_VALUE_CHANGE = 4;
	private final int MSG_DOWNLOAD_COMPLETE = 5;
	private final int MSG_PASSCURRENTTASK = 6;//用于发送传递来的当前正在下载任务。
	/** Handler */
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_REFRESH_COVER_IMAGE:
				// The bitmap stays null when the book has no cover URL or the load failed, so the
				// default cover is shown instead.
				if (mCoverBitmap == null) {
					mCoverImageView
							.setBackgroundResource(R.drawable.default_book_cover);
				} else {
					mCoverImageView
							.setBackgroundDrawable(new BitmapDrawable(
									mCoverBitmap));
				}
				break;
			case MSG_NETWORK_NOT_AVAILABLE:
			{
			    // the network is not connected
			    new AlertDialog.Builder(NetBookDetailActivity.this)
			            .setIcon(R.drawable.alert_dialog_icon)
			            .setTitle(R.string.warning).setMessage(
						        R.string.dlg_msg_network).setNegativeButton(
			                    R.string.cancel, mNoNetworkDialogClickListener)
			            .setPositiveButton(R.string.confirm,
			                    mNoNetworkDialogClickListener).show();
			}
			    break;
			case MSG_SEACHDOWNLOAD:
				showDowning();
				break;
			case MSG_PROGRESS_VALUE_CHANGE:
				// These bundle keys must match the ones NetBookDownLoadReceive puts in.
				int progress = msg.getData().getInt("keyprogress");
				int mas = msg.getData().getInt("keymax");
				onProgressValueChange(progress, mas);
				break;
			case MSG_DOWNLOAD_COMPLETE:
				boolean succse = msg.getData().getBoolean("keysuccess");
				onDownloadComplete(succse);
				break;
			case MSG_PASSCURRENTTASK:
				DownloadTask currentDownTask= (DownloadTask) msg.getData().getSerializable("keycurrentDownTask");
				onPassCurrentTask(currentDownTask);
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}

	};

	/**
	 * Used only by the network-lost dialog: confirm opens wireless settings, while cancel
	 * dismisses the dialog and closes this screen.
	 */
	private final DialogInterface.OnClickListener mNoNetworkDialogClickListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface di, int which) {
			switch (which) {
			case DialogInterface.BUTTON_POSITIVE:
				startWirelessSettings();
				break;
			case DialogInterface.BUTTON_NEGATIVE:
				di.dismiss();
				NetBookDetailActivity.this.finish();
				break;
			default:
				break;
			}
		}

	};
	private final int ANIMATION_TIME = 500;
	/** 
	 接收点击的关注Button object
	 */
	private final View.OnClickListener onClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.NetBookDownLoadButton:
				//通过可以手机网络和WIFI网络判断当前是否存在网络链接。
				if(mNetworkStatusWatcher.scanNetwork(NetBookDetailActivity.this)&& SDCardIO.isSDCardPrepared())
				{
					downloadBook();
				}else if(!mNetworkStatusWatcher.scanNetwork(NetBookDetailActivity.this)){
					createDialogNoNetwork().show();	
				}else{ 
					showSdCardUnmountMessage();
				}
				break;
			case R.id.NetBookBuyButton:
				{
					// The trimmed paid link gets "?ref=LaputaReader" appended and is opened in
					// whatever app handles ACTION_VIEW; getPaidLink must not return null here.
					String mBuyURL=mNetCategoryInfo.getPaidLink().trim()+"?ref=LaputaReader";
					Uri uri = Uri.parse(mBuyURL);
					Intent intent=new Intent(android.content.Intent.ACTION_VIEW,uri);
					startActivity(intent);
				}
		        break;
			case R.id.RelativeLayoutShownOnShelf:
			{
				// Tapping the row flips the checkbox, whose state downloadBook sends to the
				// service as isDirectDownloadToShlef.
				mCBoxShowOnShelf.setChecked(!mCBoxShowOnShelf.isChecked());
				break;
			}
			case R.id.ButtonHome:
			{
				// CLEAR_TOP brings back an existing main tab activity and drops the activities
				// above it; the value 1 is passed under tabActivityShow for that activity to read.
				Intent intent = new Intent(NetBookDetailActivity.this, MainScrollableTabActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("tabActivityShow", 1);
				startActivity(intent);
			}
		        break;
			default:break;
			}
		}
	};
	
	/**
	 * Set in initContentView and read by LoadImageTask on its background thread.
	 */
	private String mBookCoverImageURL = null;
	private ImageView mCoverImageView;
	/**
	 * Written by LoadImageTask in the background, shown by mHandler, and recycled in onDestroy.
	 */
	private Bitmap mCoverBitmap;
	private TextView mBookNameTextView;
	private TextView mAuthorTextView;
	private TextView mLanguageTextView;
	private TextView mCategoryTextView;
	private TextView mSummaryTextView;
	private TextView mPriceTextView;
	private NetCategoryInfo mNetCategoryInfo;//提交的到网络下载的图书信息
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Replaces the process-wide default handler for every thread, on each creation of this
		// activity.
		Thread.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandler(this));
		
		setContentView(R.layout.net_book_show_detail);
		DisableCacheUtil.disableCache(getWindow().getDecorView());
		intent = getIntent();
		Bundle bundle = intent.getExtras();
		if (bundle != null) {
			// The same key carries the book to NetBookDownLoadService.
			mNetCategoryInfo = (NetCategoryInfo) bundle.getSerializable("bookForDownload");
			if (mNetCategoryInfo != null) {
				// bookExists builds the EPUB path from this title, and the service receives this
				// same object, so the cleaned title keeps the displayed name and the file path in
				// step.
				mNetCategoryInfo.setTitle(StringUtil.clearIllegalChars(mNetCategoryInfo.getTitle()));
			}
		}
		if (mNetCategoryInfo == null) {
			// finish() does not return early: the watcher and receiver below are still registered,
			// matching onDestroy's unregistering, and only initContentView is skipped.
			finish();
		} 
		mNetworkStatusWatcher = new NetworkStatusWatcher();
		mNetworkStatusWatcher.register(this);
		mNetworkStatusWatcher.setStatusListener(statusListener);
		//用于接收后台service订阅来的下载消息
		IntentFilter intentFilter = new IntentFilter(
				NetBookDownLoadReceive.INTENT_ACTION_SEACHDOWNLOAD);
		intentFilter.addAction(NetBookDownLoadReceive.INTENT_ACTION_PROGRESSVALUECHANGE);
		intentFilter.addAction(NetBookDownLoadReceive.INTENT_ACTION_DOWNLOADCOMPLETE);
		intentFilter.addAction(NetBookDownLoadReceive.INTENT_ACTION_PASSCURRENTTASK);
		registerReceiver(mNetBookDownLoadReceiver, intentFilter);

		if (mNetCategoryInfo != null) {
			initContentView();
		}
	}

	@Override
	public void onStart() {
		IntentFilter intentFilter = new IntentFilter();
		// to add data enviroment
		intentFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		intentFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
		intentFilter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
		// Media broadcasts carry a file: data URI, and a filter without this scheme would not
		// match them.
		intentFilter.addDataScheme("file");
		registerReceiver(mSDcardIntentReceiver, intentFilter);
		initprogressdialog();//必须先初始化，避免恢复下载的状态时实例为空。
		// Uses the views bound in initContentView, so it re-checks the SD card for the file on
		// each return to the screen.
		initDownLoadButtonStyle();	
		// A seachdownload reply to this request switches the buttons to the downloading state
		// through showDowning.
		SendSeachDownloadingMessage();
		super.onStart();
	}
	/**
	 * 根据此书名向所在SdCard目录中去找是否有这个EPUB文件，文件存在且不为空时为true.
	 * @return boolean
	 */
	private boolean bookExists() {
		boolean isExist = false;
		if (mNetCategoryInfo != null) {
			// True only when the EPUB path derived from the trimmed title names an existing file
			// longer than zero bytes; an empty leftover file counts as not downloaded.
			String bookName = mNetCategoryInfo.getTitle().trim();
			if (bookName != null) {
				File bookFile = new File(SDCardIO
						.getNativeBookEpubFilePath(bookName));
				if (bookFile.exists() && bookFile.length() > 0) {
					isExist = true;
				}
			}
		}
		return isExist;
	}

	private boolean isBookFree() {
		// Exact, case-sensitive comparison after trimming, whereas initContentView's price label
		// matches "free" case-insensitively.
		return mNetCategoryInfo.getPrice().trim().equals(NetCategoryInfo.PRICE_FREE);
	}

	/**
	 * 因第一次进入这个页面图书的状态显示不一致，当检到有当前页面所指向的图书在SdCard中存在时，自动换为已下载状态。
	 * 不可点击
	 */
	private void initDownLoadButtonStyle() {
		// Downloaded: everything is disabled and the buy controls are hidden. Not downloaded and
		// free: the label reads download and the buy controls are hidden. Paid: the download
		// button becomes a sample button next to the purchase button.
		if (bookExists()) {
			mDownLoadButton.setEnabled(false);
			mContainerShowOnShelf.setEnabled(false);
			mCBoxShowOnShelf.setEnabled(false);
			mDownLoadButton.setText(getString(R.string.downloaded));
			mBuyDownloadImageView.setVisibility(View.GONE);
			mBuyButton.setVisibility(View.GONE);
		} else {
			// 未下载状态时，有两种状态.免费和付费
			mDownLoadButton.setEnabled(true);
			mBuyButton.setEnabled(true);
			mContainerShowOnShelf.setEnabled(true);
			mCBoxShowOnShelf.setEnabled(true);
			if (isBookFree()) {
				mDownLoadButton.setText(getString(R.string.download));
				mBuyDownloadImageView.setVisibility(View.GONE);
				mBuyButton.setVisibility(View.GONE);
			} else {
				mDownLoadButton.setText(getString(R.string.sample));
				mBuyButton.setText(getString(R.string.purchase));
			}
		}

	}

	/**
	 * Called from onCreate only when a book was passed; it must run before onStart touches the
	 * buttons.
	 */
	public void initContentView() {
		mCoverImageView = (ImageView) findViewById(R.id.NetBookCoverImageView);
		mBookNameTextView = (TextView) findViewById(R.id.NetBookNameTextView);
		mAuthorTextView = (TextView) findViewById(R.id.NetBookAuthorTextView);
		mLanguageTextView = (TextView) findViewById(R.id.NetBookLanguageTextView);
		mCategoryTextView = (TextView) findViewById(R.id.NetBookCategoryTextView);
		mDownLoadButton = (Button) findViewById(R.id.NetBookDownLoadButton);
		mBuyDownloadImageView = (ImageView) findViewById(R.id.DownloadImageView02);
		mBuyButton = (Button) findViewById(R.id.NetBookBuyButton);
		mSummaryTextView = (TextView) findViewById(R.id.NetBookSummaryTextView);
		mPriceTextView = (TextView) findViewById(R.id.NetBookPriceTextView);
		mBtnHome = (Button) findViewById(R.id.ButtonHome);
		mContainerShowOnShelf = (LinearLayout) findViewById(R.id.RelativeLayoutShownOnShelf);
		mCBoxShowOnShelf = (CheckBox) findViewById(R.id.CheckBoxShowOnShelf);
		mContainerShowOnShelf.setOnClickListener(onClickListener);

		initDownLoadButtonStyle();
		// Runs after initDownLoadButtonStyle, so a missing sample EPUB link hides the download
		// button whatever state that method chose.
		if (hasSampleDownloadUrl()) {// 判断sample地址是否存在，不存在隐藏地址。
			mDownLoadButton.setVisibility(View.VISIBLE);
		} else {
			mDownLoadButton.setVisibility(View.GONE);
		}
		mBookNameTextView.setText(mNetCategoryInfo.getTitle());
		mAuthorTextView.setText(mNetCategoryInfo.getCategoryExtend().getBookAuthorName());
		mLanguageTextView.setText(new StringBuilder(
						getString(R.string.text_language_title)).append(
						mNetCategoryInfo.getCategoryExtend().getLanguage()).toString());

		String categories = mNetCategoryInfo.getCategoryExtend().getCategory();
		mCategoryTextView.setText(new StringBuilder(
						getString(R.string.text_category_title)).append(
						categories).toString());

		String price = mNetCategoryInfo.getPrice();
		// A raw price of "free" in any case, for example " FREE ", is shown as the localized free
		// string; other prices are shown as given.
		if (!TextUtils.isEmpty(price)
				&& price.toLowerCase().trim().equals("free")) {
			price = getString(R.string.free);
		}
		mPriceTextView.setText(price);
		if (!TextUtils.isEmpty(mNetCategoryInfo.getSummary())) {
			// Only literal <br> and <br/> are stripped; any other markup stays in the text.
			mSummaryTextView.setText(mNetCategoryInfo.getSummary().replace("<br>",
					"").replace("<br/>", ""));
		}
		
		mBookCoverImageURL = mNetCategoryInfo.getCategoryExtend().getBookCoverURL();

		mDownLoadButton.setOnClickListener(onClickListener);
		mBuyButton.setOnClickListener(onClickListener);
		mBtnHome.setOnClickListener(onClickListener);
		

		mRemoteImageLoaderService = new RemoteImageLoaderService();
		mRemoteImageLoaderService.setCachedDirType(2);
		// The cover loads off the main thread, and the result comes back through
		// MSG_REFRESH_COVER_IMAGE.
		new LoadImageTask().execute();

	}

	private class LoadImageTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			if (mBookCoverImageURL != null) {
				if (mRemoteImageLoaderService == null) {
					mRemoteImageLoaderService = new RemoteImageLoaderService();
					mRemoteImageLoaderService.setCachedDirType(2);
				}
				mCoverBitmap = mRemoteImageLoaderService.loadImage(
						mBookCoverImageURL, true);
			}
			// Sent even when there is no URL, so the default cover is still set.
			mHandler.sendEmptyMessage(MSG_REFRESH_COVER_IMAGE);
			return null;
		}

	}

	/**
	 * 判断服务器是否给出了样章下载链接。
	 * 
	 * @return boolean
	 */
	private boolean hasSampleDownloadUrl() {
		// The presence of a sample EPUB link alone decides whether the download button is shown.
		return mNetCategoryInfo.getCategoryExtend().getLinkDownloadEPUB() != null;
	}

	/**
	 * 
	 * 用于变当下败按钮的状态。
	 * @param success 
	 * 
	 */
	public void onDownloadComplete(boolean success) {
		// Both outcomes close the progress dialog if it is open; success locks the controls as
		// downloaded, while failure re-enables them for another try.
		if (success) {
			// 下载成功
			if(mProgressDialog!=null
					&&mProgressDialog.isShowing())
			{
				mProgressDialog.dismiss();
			}
			mDownLoadButton.setText(getString(R.string.downloaded));
			mDownLoadButton.setEnabled(false);
			mContainerShowOnShelf.setEnabled(false);
			mCBoxShowOnShelf.setEnabled(false);
		} else {
			if(mProgressDialog!=null
					&&mProgressDialog.isShowing())
			{
				mProgressDialog.dismiss();
			}
			mDownLoadButton.setText(getString(R.string.download));
			mDownLoadButton.setEnabled(true);
			mContainerShowOnShelf.setEnabled(true);
			mCBoxShowOnShelf.setEnabled(true);
		}
	}

	/**
	 * 
	 * 用于接收到开始下载的信息后，做相应的显示。
	 * 
	 * @param progress
	 * @param max 
	 */
	public void onProgressValueChange(int progress, int max) {
		// The bar takes the raw values, while the text shows a percentage computed in long so that
		// large byte counts do not overflow. For example, 30,000,000 of 60,000,000 gives 50%, and
		// 30,000,000 * 100 would overflow an int. A max of 0 or less shows 0% and avoids dividing
		// by zero.
		mDownloadProgressBar.setMax(max);
		mDownloadProgressBar.setProgress(progress);
		if (max > 0) {
			int currentProgress = (int) ((long) progress * 100 / max);
			// Clamps a negative progress value to 0%.
			if (currentProgress < 0) {
				currentProgress = 0;
			}
			mProgressTextView.setText(new StringBuilder(
					String.valueOf(currentProgress)).append("%").toString());
		} else {
			mProgressTextView.setText("0%");
		}
	}
	
	/**
	 * 用于接收正在下载的任务，目前不做处理。
	 * @param currentDownTask 
	 */
	public void onPassCurrentTask(DownloadTask currentDownTask) {
	}

	/**
	 * Of the three media actions registered in onStart, only REMOVED and UNMOUNTED lead to the
	 * prompt.
	 */
	private class SDcardIntentReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(Intent.ACTION_MEDIA_REMOVED)
					|| action.equals(Intent.ACTION_MEDIA_UNMOUNTED)) {
			    showSdCardUnmountMessage();

			}
		}
	}
	
	
	/**
	 * 
	 * 提示用户SD卡未挂载。
	 */
	private void showSdCardUnmountMessage() {

		Intent intent = new Intent(getBaseContext(), SdcardUnmountedDialogActivity.class);
		// The prompt activity is started for a result with request code 102.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivityForResult(intent, 102);//有返回值
	
	}
	
	/**
	 * 
	 * create a dialog when no network.
	 * @return
	 */
	private AlertDialog createDialogNoNetwork() {

		// Here cancel only closes the dialog and the activity stays open.
		return new AlertDialog.Builder(this).setIcon(R.drawable.alert_dialog_icon)
				.setTitle(R.string.warning).setMessage(
						R.string.dlg_msg_network).setNegativeButton(
						R.string.cancel,null)
				.setPositiveButton(R.string.confirm,
						new AlertDialog.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int whichButton) {
								startWirelessSettings();
							}
						}).create();

	}
	/**
	 * Called from onStart and downloadBook. Each call inflates a fresh layout, but the bar, text
	 * and dialog from the first call are kept, so later calls only reset progress to 0 and
	 * recolour the text.
	 */
	private void initprogressdialog() {
		//ProgressBar进度条
		LayoutInflater layoutInflater = LayoutInflater.from(NetBookDetailActivity.this);
		View view = layoutInflater.inflate(R.layout.download_progressbar, null);
		//还要隐藏TextView，因为太长。
		view.findViewById(R.id.book_name).setVisibility(View.GONE);
		if(mDownloadProgressBar==null)
		{
			mDownloadProgressBar = (ProgressBar) view.findViewById( R.id.customProgressBar);
		}
		mDownloadProgressBar.setProgress(0);
		if(mProgressTextView==null)
		{
			mProgressTextView = (TextView) view.findViewById(R.id.progress);
		}
		mProgressTextView.setTextColor(Color.WHITE);
		if (mProgressDialog == null) {
			mProgressDialog = new AlertDialog.Builder(this).setIcon( R.drawable.icon).setView(
					view).setTitle(R.string.download_progress).setPositiveButton(
					getString(R.string.dialog_btn_title_run_in_background),new android.content.DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {

					// Only hides the dialog; the download goes on in the service.
					dialog.dismiss();
				}
			}).create();
		}
	}
	private void downloadBook() {
		// The buttons switch to the downloading state before the network and SD card checks below.
		showDowning();
		if(mNetworkStatusWatcher.scanNetwork(NetBookDetailActivity.this)&& SDCardIO.isSDCardPrepared())
		{
			initprogressdialog();//必须先初始化，避免恢复下载的状态时实例为空。
			
			if(mProgressDialog!=null)
			{
				mProgressDialog.show();
			}
						
			Intent getBookFileIntent = new Intent(this,
					NetBookDownLoadService.class);
			// The value 8 under keyDownloadType is the download request sent to the service, along
			// with the book and the shelf checkbox state.
			getBookFileIntent
					.putExtra("keyDownloadType", 8);
			getBookFileIntent.putExtra("bookForDownload", mNetCategoryInfo);
			getBookFileIntent.putExtra("isDirectDownloadToShlef", mCBoxShowOnShelf.isChecked());
			//添加将当前下载的文件发送到服务中。
			startService(getBookFileIntent);
		}else if(!mNetworkStatusWatcher.scanNetwork(NetBookDetailActivity.this)){
			createDialogNoNetwork().show();
		}else{ 
			showSdCardUnmountMessage();	
			}
		
	}
	
	@Override
	protected void onStop() {
		unregisterReceiver(mSDcardIntentReceiver);
		
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		// Recycling frees the cover pixels, and clearing the field keeps any later use from
		// touching a recycled bitmap.
		if (mCoverBitmap != null) {
			mCoverBitmap.recycle();
			mCoverBitmap = null;
		}
		if (mNetworkStatusWatcher != null) {
			mNetworkStatusWatcher.unregister(this);
		}
		if(mNetBookDownLoadReceiver!=null)
		{
			// Pairs with the registration in onCreate, which happens even when the activity
			// finished early.
			unregisterReceiver(mNetBookDownLoadReceiver);
		}
		super.onDestroy();
	}
	
	/**
	 * 跳到手机设置页面
	 */
	private void startWirelessSettings()
	{
		try {
			Intent intent = new Intent();
			// The explicit settings component may not exist on every device; in that case
			// ActivityNotFoundException is caught and only logged, so nothing opens.
			intent.setAction("android.settings.WIRELESS_SETTINGS");
			intent.setClassName("com.android.settings",
					"com.android.settings.WirelessSettings");
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}
	/**
	 * 当进入本页面时，发送一个搜索当前下载的图书信息，以便保持与后台一致。
	 */
	private void SendSeachDownloadingMessage() {
		Intent mSeachDownLoadIntent = new Intent(this,
		NetBookDownLoadService.class);
		// The value 1 under keyDownloadSeach makes this a search request rather than a download;
		// it is sent only when a book was passed.
		if(mNetCategoryInfo!=null)
		{
			mSeachDownLoadIntent.putExtra("keyDownloadSeach", 1);
			mSeachDownLoadIntent.putExtra("bookForDownload",mNetCategoryInfo);
			startService(mSeachDownLoadIntent);
		}
	}
	//------------------------------接收后台发来的下载情况通知-----------------------------------------
	/**
	 * 接收后台发来的下载情况通知。
	 */
	private class NetBookDownLoadReceive extends BroadcastReceiver {
		/**
		 * These plain action names are shared with the service's broadcasts, and the filter in
		 * onCreate is built from them.
		 */
		public static final String INTENT_ACTION_SEACHDOWNLOAD ="seachdownload";		
		public static final String INTENT_ACTION_PROGRESSVALUECHANGE = "ProgressValueChange";
		public static final String INTENT_ACTION_DOWNLOADCOMPLETE = "DownloadComplete";
		public static final String INTENT_ACTION_PASSCURRENTTASK = "passcurrenttask";
		@Override
		public void onReceive(Context context, Intent intent) {
			String actionName = intent.getAction();
			if (actionName.equals(INTENT_ACTION_SEACHDOWNLOAD))// 拿到广播后的处理
			{// 拿到的是下载，则开始下载
				// The reply carries no book data here, so any seachdownload broadcast marks this
				// screen as downloading.
				mHandler.sendEmptyMessage(MSG_SEACHDOWNLOAD);
			}else
			if(actionName.equals(INTENT_ACTION_DOWNLOADCOMPLETE))//下载完成
			{
				boolean succse = intent.getExtras().getBoolean("keysuccess");
				Message msg = new Message();
				msg.what = MSG_DOWNLOAD_COMPLETE;
				Bundle bundle = new Bundle();
				bundle.putBoolean("keysuccess",succse);
				msg.setData(bundle);
				mHandler.sendMessage(msg);
			}else
			if(actionName.equals(INTENT_ACTION_PASSCURRENTTASK))//接收当前下载的任务
			{
				// The task is passed straight to onPassCurrentTask on the receiver's thread, which
				// is the main thread for a receiver registered without a handler.
				DownloadTask currentDownTask= (DownloadTask) intent.getSerializableExtra("keycurrentDownTask");	
				Message msg = new Message();
				msg.what = MSG_PASSCURRENTTASK;
				Bundle bundle = new Bundle();
				bundle.putSerializable("keycurrentDownTask",currentDownTask);
				msg.setData(bundle);
				onPassCurrentTask(currentDownTask);
			}
			else if (actionName.equals(INTENT_ACTION_PROGRESSVALUECHANGE)) {
				// Progress is re-packed under the same keys and handed to mHandler.
				int progress = intent.getExtras().getInt("keyprogress");
				int mas = intent.getExtras().getInt("keymax");				
				Message msg = new Message();
				msg.what = MSG_PROGRESS_VALUE_CHANGE;
				Bundle bundle = new Bundle();
				bundle.putInt("keyprogress",progress);
				bundle.putInt("keymax",mas);
				msg.setData(bundle);
				mHandler.sendMessage(msg);
			}
		}
	}
	//--------------------------------状态显示-----------------------------------------
	
	
	/**
	 * 当接受收到正在下载的消息后，修改状态
	 */
	private void showDowning() {
		// Shared by the search reply and downloadBook; it disables the download button and the
		// shelf controls until onDownloadComplete re-enables them.
		mDownLoadButton.setText(getString(R.string.downloading));
		mDownLoadButton.setEnabled(false);
		mContainerShowOnShelf.setEnabled(false);
		mCBoxShowOnShelf.setEnabled(false);
	}
}
