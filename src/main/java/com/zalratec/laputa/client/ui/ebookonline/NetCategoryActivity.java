/*
 * Browses a remote book catalog. The starting URL comes from the launching intent, a server base
 * is chosen from it, and NetCategoryManager opens that category on a background AsyncTask. Results
 * are stored in mCategoryList and turned into UI work by messages posted to mHandler, which owns
 * the progress dialog, adapter rebuilds and network warnings. A click on an item opens a book
 * detail screen, a browser or a credentials dialog, or reloads with the item's link. mCurrentURL
 * is therefore shared between the click handler and the loader. The network watcher, pending
 * messages and the running task are torn down in onDestroy.
 */
package com.zalratec.laputa.client.ui.ebookonline;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalratec.areader.R;
import com.zalratec.laputa.client.adapter.net.NetCategoryAdapter;
import com.zalratec.laputa.client.business.impl.NetCategoryManager;
import com.zalratec.laputa.client.exception.UncaughtExceptionHandler;
import com.zalratec.laputa.client.ui.DisableCacheUtil;
import com.zalratec.laputa.client.ui.MainScrollableTabActivity;
import com.zalratec.laputa.client.view.AutoLoadListView;
import com.zalratec.laputa.manager.ImageCacheManager;
import com.zalratec.laputa.model.netdata.NetCategoryInfo;
import com.zalratec.laputa.util.network.NetworkStatusWatcher;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.geometerplus.zlibrary.ui.android.library.ZLAndroidApplication;

/**
 * 网络书城内容主界面
 * 
 */
public class NetCategoryActivity extends Activity implements View.OnClickListener,
		AdapterView.OnItemClickListener, NetCategoryManager.OnDataLoadListener {

	private final String TAG = NetCategoryActivity.class.getSimpleName();

	public static final String KEY_SELECED_NET_BOOK = "keySelectedNetBook";

	/**
	 * URL the next load opens. onCreate sets it from the intent, a clicked item's link replaces
	 * it, and MSG_OPEN_BROWSER reads it when that message is handled.
	 */
	private String mCurrentURL = null;

	/**
	 * Set by matcheServerURL, and null when no known prefix matches. initContentView hands it to
	 * the manager, so it must be set before that call.
	 */
	private String mServerURL = null;

	// 主界面消息类型
	private final int MSG_START_LOADING_DATA = 1;// 开始加载数据
	private final int MSG_FINISH_LOADING_DATA = 2;// 结束加载数据
	private final int MSG_REFRESH_LIST_DATA = 3;// 刷新列表的显示
	private final int MSG_DATA_ERROR = 4;// 数据错误，显示空列表
	private final int MSG_FINISH_ACTIVITY = 5;// 关闭当前界面
	private final int MSG_NETWORK_NOT_AVAILABLE = 6; // 无网络
	private final int MSG_UPDATE_BOOK_COVER = 7; // 更新网络书籍封面
	private final int MSG_OPEN_BROWSER = 8; // 打开浏览器进行下载

	private AutoLoadListView mListView;// 网络书城的主列表

	// 提示信息的进度条
	private ProgressDialog mProgressDialog;

	// 列表的底部视图
	private View mFootView;
	// 搜索时网络无数据或者首次进入无网络时的提示
	private FrameLayout mEmptyFrameLayout;
	// 返回书架按钮
	private Button mHomeButton;

	// 网络状态监听
	private NetworkStatusWatcher mNetworkStatusWatcher;

	// 显示图书封面的管理器
	private ImageCacheManager mImageCacheManager;

	/**
	 * Written by the load callbacks just before MSG_REFRESH_LIST_DATA is posted. The handler
	 * copies it, so it must be non-null when that message is handled.
	 */
	private ArrayList<NetCategoryInfo> mCategoryList = null;
	// 网络数据管理类
	private NetCategoryManager mNetCategoryManager;
	// 适配器
	private NetCategoryAdapter mAdapter;
	// 数据加载异步线程
	private LoadNetDataAsyncTask mLoadNetDataAsyncTask;
	// 主界面消息处理的handle
	public final Handler mHandler = new Handler() {
		// Every view change goes through this handler on the main thread. Background code only
		// posts message codes here.
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_START_LOADING_DATA:

				// The last argument makes the dialog cancelable, so Back dismisses it and fires
				// mDialogCancelListener, which cancels the running task.
				mProgressDialog = ProgressDialog.show(NetCategoryActivity.this,
						null, getString(R.string.loading), true, true);
				mProgressDialog.setOnCancelListener(mDialogCancelListener);
				// 启动读取网络数据线程
				runLoadNewNetData();
				break;
			case MSG_FINISH_LOADING_DATA:
				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
				// The empty view is attached only after a load ends, so it stays hidden while the
				// first list is still loading.
				if (mListView.getEmptyView() == null) {
					mListView.setEmptyView(mEmptyFrameLayout);
				}
				break;
			case MSG_REFRESH_LIST_DATA:
				// The adapter gets its own copy, so a later load that reassigns mCategoryList does
				// not change the list on screen.
				ArrayList<NetCategoryInfo> newAuthorVector = new ArrayList<NetCategoryInfo>();
				newAuthorVector.addAll(mCategoryList);
				mAdapter = new NetCategoryAdapter(ZLAndroidApplication
						.Instance().getBaseContext(), newAuthorVector);
				mListView.setAdapter(mAdapter);
				mListView.setOnItemClickListener(NetCategoryActivity.this);
				// Chaining to MSG_FINISH_LOADING_DATA dismisses the progress dialog only after the
				// new adapter is in place.
				mHandler.sendEmptyMessage(MSG_FINISH_LOADING_DATA);
				break;
			case MSG_DATA_ERROR:
				// On error an empty adapter replaces the old one, so stale items disappear and the
				// empty view can show.
				ArrayList<NetCategoryInfo> newAuthorVectorEmpty = new ArrayList<NetCategoryInfo>();
				mAdapter = new NetCategoryAdapter(ZLAndroidApplication
						.Instance().getBaseContext(), newAuthorVectorEmpty);
				mListView.setAdapter(mAdapter);
				mListView.setOnItemClickListener(NetCategoryActivity.this);
				mHandler.sendEmptyMessage(MSG_FINISH_LOADING_DATA);
				break;
			case MSG_FINISH_ACTIVITY:
				finish();
				break;
			case MSG_NETWORK_NOT_AVAILABLE:
				// Because the dialog is not cancelable, the user must choose. Cancel closes the
				// screen and confirm opens the wireless settings.
				new AlertDialog.Builder(NetCategoryActivity.this)
						.setIcon(R.drawable.alert_dialog_icon)
						.setTitle(R.string.dialog_title_warning)
						.setMessage(R.string.dlg_msg_network)
						.setNegativeButton(R.string.cancel,
								mNoNetworkDialogClickListener)
						.setPositiveButton(R.string.confirm,
								mNoNetworkDialogClickListener)
						.setCancelable(false).show();
				break;
			case MSG_UPDATE_BOOK_COVER:

				// Covers arrive later than the list, so this only redraws rows, and only once an
				// adapter exists.
				if (mAdapter != null) {
					mAdapter.notifyDataSetChanged();
				}
				break;
			case MSG_OPEN_BROWSER:
				Uri uri = Uri.parse(mCurrentURL);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * 没有网络时触发的对话框点击事件
	 */
	private final DialogInterface.OnClickListener mNoNetworkDialogClickListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			// 取消
			case DialogInterface.BUTTON_NEGATIVE:
				dialog.dismiss();
				// Declining to fix the network closes this screen rather than leaving an empty
				// list.
				finish();
				break;
			// 确定
			case DialogInterface.BUTTON_POSITIVE:
				// The screen stays open behind the settings, and nothing here posts a reload when
				// the user returns.
				startWirelessSettings();
				break;
			}
		}

	};
	// 网络监听的回调
	private NetworkStatusWatcher.StatusListener statusListener = new NetworkStatusWatcher.StatusListener() {
		public void onNetworkStatusChange(boolean connected) {
			// Only losing the connection is acted on. Regaining it triggers nothing.
			if (!connected) {
				mHandler.sendEmptyMessage(MSG_NETWORK_NOT_AVAILABLE);
			}
		}
	};

	/**
	 * 取消加载数据的监听器事件，可以跳出异步加载数据的线程
	 */
	private DialogInterface.OnCancelListener mDialogCancelListener = new DialogInterface.OnCancelListener() {
		@Override
		public void onCancel(DialogInterface dialog) {
			if (mLoadNetDataAsyncTask != null) {
				// cancel(true) may interrupt doInBackground. onPostExecute also checks isCancelled
				// before it touches the list.
				mLoadNetDataAsyncTask.cancel(true);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Replaces the process-wide default handler each time this activity is created.
		Thread.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandler(
				NetCategoryActivity.this));

		setContentView(R.layout.net_category);

		DisableCacheUtil.disableCache(getWindow().getDecorView());
		// 获取初始URL
		mCurrentURL = getIntent().getExtras().getString(
				"keySelectedWebsite");
		// 根据初始URL确定服务器地址
		matcheServerURL(mCurrentURL);

		// Must follow matcheServerURL, because initContentView passes mServerURL to the manager.
		initContentView();
		// 判断网络,先加载或者提示
		if (NetworkStatusWatcher.isNetworkAvailable(NetCategoryActivity.this)) {
			// Posting instead of loading directly lets the progress dialog appear after onCreate
			// has returned.
			mHandler.sendEmptyMessage(MSG_START_LOADING_DATA);
		} else {
			mHandler.sendEmptyMessage(MSG_NETWORK_NOT_AVAILABLE);
		}
	}

	/**
	 * 判断是否有服务器的标记,并且初始化标
	 * 
	 * @param currentURL
	 */
	private void matcheServerURL(String currentURL) {

		// Tests run in order and use substring matching, so the first prefix found anywhere in the
		// URL decides the base.
		if (currentURL.contains("http://www.feedbooks.com")) {
			mServerURL = "http://www.feedbooks.com";
		} else if (currentURL.contains("http://www.blazerbook.com")) {
			mServerURL = "http://www.blazerbook.com/books/search.atom?query=";
		} else if (currentURL.contains("http://www.avayewn.com")) {
			mServerURL = "http://www.avayewn.com";
		} else if (currentURL.contains("http://www.smashwords.com")) {
			mServerURL = "http://www.smashwords.com";
		} else if (currentURL.contains("http://www.shucang.com/s/")) {
			mServerURL = "http://www.shucang.com/s/";
		} else {
			mServerURL = null;
		}
	};

	@Override
	protected void onPause() {
		// Gets the singleton lazily, then clears its image cache on every pause, whether or not
		// anything was loaded.
		if (mImageCacheManager == null) {
			mImageCacheManager = ImageCacheManager.getInstance();
		}
		mImageCacheManager.clearCache();

		super.onPause();
	}

	/**
	 * 初始化控件
	 */
	private void initContentView() {

		mEmptyFrameLayout = (FrameLayout) findViewById(R.id.empty_view);
		// Kept hidden until MSG_FINISH_LOADING_DATA attaches it as the list's empty view, which
		// then controls its visibility.
		mEmptyFrameLayout.setVisibility(View.GONE);

		mFootView = LayoutInflater.from(NetCategoryActivity.this).inflate(
				R.layout.list_footer, null);

		mListView = (AutoLoadListView) findViewById(R.id.NetCategory_MainListView);

		// The footer is added before any adapter is set. With n items it takes position n, which
		// onItemClick relies on.
		mListView.addFooterView(mFootView);

		mHomeButton = (Button) findViewById(R.id.NetToShelfButton);
		mHomeButton.setOnClickListener(this);

		// 启动网络状态扫描
		mNetworkStatusWatcher = new NetworkStatusWatcher();
		mNetworkStatusWatcher.register(NetCategoryActivity.this);
		mNetworkStatusWatcher.setStatusListener(statusListener);
		// The manager is fetched and bound only when the scan finds a connection. Otherwise it
		// stays null and the warning dialog is queued.
		if (!mNetworkStatusWatcher.scanNetwork(NetCategoryActivity.this)) {
			mHandler.sendEmptyMessage(MSG_NETWORK_NOT_AVAILABLE);
		} else {
			if (mNetCategoryManager == null) {
				mNetCategoryManager = NetCategoryManager
						.getInstance(NetCategoryActivity.this);
			}
			// The manager comes from getInstance, so the server base and the listener set here
			// replace whatever an earlier screen set.
			mNetCategoryManager.setServerURL(mServerURL);
			mNetCategoryManager.setOnDataLoadListener(this);
		}

	}

	/**
	 * 启动新线程读取数据
	 */
	private void runLoadNewNetData() {
		// An AsyncTask can execute only once, so each load creates a new task and overwrites the
		// reference the cancel paths use.
		mLoadNetDataAsyncTask = new LoadNetDataAsyncTask();
		mLoadNetDataAsyncTask.execute();
	}

	/**
	 * 监听返回键，关闭当前栏目并停止加载更多
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;

		// Back is consumed by returning true, so the default finish does not run. Only the manager
		// and the adapter are told.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (mNetCategoryManager != null) {
				mNetCategoryManager.closeCategory();
			}
			// 停止加载更多
			if (mAdapter != null) {
				mAdapter.stopLoadMore();
			}

			result = true;

		} else {
			result = super.onKeyDown(keyCode, event);
		}

		return result;

	}

	@Override
	protected void onDestroy() {
		// Pending messages are removed first, so no queued dialog or adapter work runs after the
		// activity is gone.
		mHandler.removeCallbacksAndMessages(null);
		if (mLoadNetDataAsyncTask != null) {
			mLoadNetDataAsyncTask.cancel(true);
		}
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
		if (mNetworkStatusWatcher != null) {
			mNetworkStatusWatcher.unregister(NetCategoryActivity.this);
		}
		// 清空当前缓存
		if (mNetCategoryManager != null) {
			// Clears the manager's in-memory category data. The manager is the shared instance
			// from getInstance.
			mNetCategoryManager.cleanCategoryMemoryCache();
		}
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.NetToShelfButton:
			// CLEAR_TOP brings an existing tab activity forward and drops the activities above it.
			// The extra asks it to show tab 1.
			Intent intent = new Intent(NetCategoryActivity.this,
					MainScrollableTabActivity.class).setFlags(
					Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("tabActivityShow", 1);
			startActivity(intent);
			finish();
			break;
		default:
			break;
		}
	}

	/**
	 * 根据网络的不同栏目，决定搜索的URL
	 * 
	 * @param keyword
	 * @return
	 */
	@SuppressWarnings("unused")
	private String buildSearchURL(String keyword) {

		String searchURL = null;
		String currentURL = NetCategoryManager.getInstance(
				NetCategoryActivity.this).getCurWebsiteURL();
		
		// The search prefix is chosen with the same first-match order as matcheServerURL. The
		// keyword is then appended, encoded by the one-argument URLEncoder.encode with the
		// platform default charset.
		if (currentURL.contains("http://www.feedbooks.com")) {

			searchURL = "http://www.feedbooks.com/books/search.atom?query=";

		} else if (currentURL.contains("http://www.blazerbook.com")) {
			searchURL = "http://www.blazerbook.com/books/search.atom?query=";
		} else if (currentURL.contains("http://www.avayewn.com")) {
			searchURL = "http://www.avayewn.com/books/search.atom?query=";
		} else if (currentURL.contains("http://www.smashwords.com")) {
			searchURL = "http://www.smashwords.com/atom/search/books/epub/any?query=";
		} else if (currentURL.contains("http://www.shucang.com/s/")) {

			searchURL = "http://www.shucang.com/s/doclist.php?skey=";
		}

		return searchURL + URLEncoder.encode(keyword);

	}

	/**
	 * 开启无线网络配置
	 */
	private void startWirelessSettings() {
		try {
			Intent intent = new Intent();
			intent.setAction("android.settings.WIRELESS_SETTINGS");
			// Names an explicit settings component. If it is absent, the exception is only logged
			// and confirm has no visible effect.
			intent.setClassName("com.android.settings",
					"com.android.settings.WirelessSettings");
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
	};

	/**
	 * The item from the most recent click. It stays set after the detail screen or the next load
	 * starts.
	 */
	private NetCategoryInfo selectedListItem = null;

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		// 点击底部视图时不处理
		if (mAdapter != null && mListView.getFooterViewsCount() > 0) {
			int index = mAdapter.getCount();
			if (position == index) {
				return;
			}
		}

		selectedListItem = mAdapter.getItem(position);

		// A book-level item goes to the detail screen, serialized under "bookForDownload", instead
		// of loading a new category.
		if (hasReachBookLevel(selectedListItem)) {
			// 如果当前领域达到书籍层级，进行书籍详细页
			// 若下载链接存在，则显示简介界面
			Intent viewDetailIntent = new Intent(this,
					NetBookDetailActivity.class);
			Bundle bundle = new Bundle();
			bundle.putSerializable("bookForDownload",
					selectedListItem);
			viewDetailIntent.putExtras(bundle);
			startActivity(viewDetailIntent);
		} else {

			// A non-book item's link becomes the URL that the next load opens.
			mCurrentURL = selectedListItem.getLink();

			/** for the shucang marked */
			if (mCurrentURL == null) {
				// An item with no link falls back to its browser link. If that is null too,
				// control falls through to a normal load.
				String browserLink = getBrowserLink(selectedListItem);

				if (browserLink != null) {
					openBrowser(browserLink);
					return;
				}
			} else {

				/** for the shucang marked */
				if (mCurrentURL.trim().equals("http://www.shucang.com/s/myshucang.php")) {

					// removeDialog forces onCreateDialog to build the dialog again, so the
					// credential fields always start empty.
					removeDialog(DIALOG_SHOW_SHUCANG_AUTHORIZATION);
					showDialog(DIALOG_SHOW_SHUCANG_AUTHORIZATION);
					return;
				}
			}

			// Reloads using the mCurrentURL that was just taken from the item.
			mHandler.sendEmptyMessage(MSG_START_LOADING_DATA);
		}
	}

	private String getBrowserLink(NetCategoryInfo categoryInfo) {

		return categoryInfo.getCategoryExtend().getBrowserLink();
	}

	private void openBrowser(String url) {

		Uri uri = Uri.parse(url);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		startActivity(intent);
	}

	/**
	 * 判断当前层级是否已经到达书籍级别，是否有下载链接
	 * 
	 * @return
	 */
	private boolean hasReachBookLevel(NetCategoryInfo categoryInfo) {

		// An item counts as a book when it has an EPUB link or a paid link other than the default.
		// getPaidLink() must not return null.
		return categoryInfo.getCategoryExtend().getLinkDownloadEPUB() != null
				|| !categoryInfo.getPaidLink().equals(
						NetCategoryInfo.DEFAULT_DOWNLOAD_URL);
	}

	@Override
	@Deprecated
	public void onInitLoadComplete(boolean endNetWorks, boolean isAtomURL,
			String url, ArrayList<NetCategoryInfo> categoryVector) {

		// Manager callback. Results become handler messages the same way as in onPostExecute, and
		// a non-Atom URL is opened in an external viewer instead.
		if (endNetWorks) {
			// 退出
			mHandler.sendEmptyMessage(MSG_FINISH_ACTIVITY);
		} else {
			// 普通
			if (isAtomURL) {
				if (categoryVector != null) {
					mCategoryList = categoryVector;

					mHandler.sendEmptyMessage(MSG_REFRESH_LIST_DATA);
				} else {
					// 即使为null，也要给Adapter初始化一个空对象
					mCategoryList = null;
					mHandler.sendEmptyMessage(MSG_DATA_ERROR);
				}
			} else {
				Uri uri = Uri.parse(url);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
			}
		}
	}

	/**
	 * 异步加载数据的线程
	 * 
	 */
	private class LoadNetDataAsyncTask extends
			AsyncTask<Void, Void, ArrayList<NetCategoryInfo>> {
		@Override
		protected ArrayList<NetCategoryInfo> doInBackground(Void... params) {

			/** for the shucang marked */
			mNetCategoryManager.setAuthorization(mShucangUserName,
					mShucangPassword);
			// 加载网络数据
			return mNetCategoryManager.openCategory(mCurrentURL);
		}

		@Override
		protected void onPostExecute(ArrayList<NetCategoryInfo> result) {
			if (!isCancelled()) {
				if (result != null) {
					mCategoryList = result;
					// 刷新列表的显示
					mHandler.sendEmptyMessage(MSG_REFRESH_LIST_DATA);
				} else {
					mHandler.sendEmptyMessage(MSG_DATA_ERROR);
				}
				// Called after both success and error, but skipped when the task was cancelled.
				mNetCategoryManager.refreshCurrentCategoryStatus();
			}

			super.onPostExecute(result);
		}
	}

	/** for the shucang marked */
	private final int DIALOG_SHOW_SHUCANG_AUTHORIZATION = 0;
	/** for the shucang marked */
	private String mShucangUserName;
	/** for the shucang marked */
	private String mShucangPassword;

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
		case DIALOG_SHOW_SHUCANG_AUTHORIZATION: {

			LayoutInflater factory = LayoutInflater.from(this);
			final View textEntryView = factory.inflate(
					R.layout.dialog_shucang_authoration, null);

			/** for the shucang marked */
			TextView registerTextView = (TextView) textEntryView
					.findViewById(R.id.ShucangRegisterTextView);
			final EditText websiteNameText = (EditText) textEntryView
					.findViewById(R.id.ShucangUsernameEditText);
			final EditText websiteUriText = (EditText) textEntryView
					.findViewById(R.id.ShucangPasswordEditText);

			// 注册文本
			registerTextView.setText(Html
					.fromHtml("<a href=\"http://www.blazerbook.com/\";>"
							+ getString(R.string.dialog_shucang_register)
							+ "</a>"));
			registerTextView.setOnClickListener(new View.OnClickListener() {

		        @Override
		        public void onClick(View v) {
		        	Intent i = new Intent(Intent.ACTION_VIEW,
							Uri.parse("http://www.shucang.com/m/signup.php?next=aHR0cDovL3d3dy5zaHVjYW5nLmNvbS9z"));
		        	startActivity(i);
		        }
		    });
			
			// Clearing the fields here, together with removeDialog before each show, means saved
			// credentials never appear prefilled.
			websiteNameText.setText("");   // 默认用户名为空
			websiteUriText.setText("");  // 默认密码为空

			dialog = new AlertDialog.Builder(this)
					.setIcon(R.drawable.icon)
					.setTitle(R.string.dialog_shucang_title)
					.setView(textEntryView)
					.setPositiveButton(R.string.confirm,
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialog,
										int whichButton) {

									/** for the shucang marked */
									mShucangUserName = websiteNameText.getText()
											.toString().trim();
									mShucangPassword = websiteUriText.getText()
											.toString().trim();

									// Both fields are required after trimming. When one is empty
									// the dialog still closes after the toast, and a load starts
									// only when both are filled.
									if (!TextUtils.isEmpty(mShucangUserName)
											&& !TextUtils
													.isEmpty(mShucangPassword)) {
										/** for the shucang marked */
										mHandler.sendEmptyMessage(MSG_START_LOADING_DATA);
									} else {
										/**
										 * for the shucang marked, shucang的用户名和密码则为必填项
										 */
										Toast.makeText(
												NetCategoryActivity.this,
												R.string.shucang_authorization_not_null,
												Toast.LENGTH_SHORT).show();
									}
								}
							})
					.setNegativeButton(R.string.cancel,
							new DialogInterface.OnClickListener() {
								// Cancel only dismisses the dialog. No load starts and the stored
								// credentials stay unchanged.
								public void onClick(
										DialogInterface dialog,
										int whichButton) {

									/** for the shucang marked, 取消 */
								}
							}).create();
			return dialog;
		}
		}
		// Ids other than the authorization dialog go to the platform default.
		return super.onCreateDialog(id);
	}
}
