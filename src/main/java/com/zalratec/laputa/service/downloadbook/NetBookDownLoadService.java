/*
 * Downloads EPUB books and their cover images to the SD card one at a time on a background thread,
 * records each finished book in the book database, and reports progress through a notification
 * bar, two static listeners and broadcasts. onStart either answers a search query by broadcasting
 * whether a matching book is already queued or downloading, or adds tasks to a shared queue and
 * starts the worker thread when no worker is running. Tasks come from the database's pending
 * update rows or from a single book in the intent. The worker polls the queue and skips books
 * whose EPUB already exists. Otherwise it downloads to a temporary file, renames it and writes the
 * book record. UI work goes back to the main thread through mHandler messages that carry the task
 * in a Bundle. The flags isDownloadRunning and isCancel are shared between the worker, the handler
 * and the receivers.
 */
package com.zalratec.laputa.service.downloadbook;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.zalratec.areader.R;
import com.zalratec.laputa.client.ui.MainScrollableTabActivity;
import com.zalratec.laputa.database.DatabaseManager;
import com.zalratec.laputa.manager.image.RemoteImageLoaderService;
import com.zalratec.laputa.model.BookInfo;
import com.zalratec.laputa.model.DownloadTask;
import com.zalratec.laputa.model.netdata.NetCategoryExtend;
import com.zalratec.laputa.model.netdata.NetCategoryInfo;
import com.zalratec.laputa.service.ProgressListener;
import com.zalratec.laputa.util.FileSystemUtil;
import com.zalratec.laputa.util.HttpClient;
import com.zalratec.laputa.util.Log;
import com.zalratec.laputa.util.StringUtil;
import com.zalratec.laputa.util.ebook.EBookFileUtil;
import com.zalratec.laputa.util.network.NetworkStatusWatcher;
import com.zalratec.laputa.util.sdcard.SDCardIO;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class NetBookDownLoadService extends Service {

	private final String TAG = NetBookDownLoadService.class.getSimpleName();

	/**
	 * 点击网络上面的书籍点击进去以后，获取全部book信息key
	 */
	public static final String SELECT_NET_BOOK_TAG = "bookForDownload";

	/**
	 * 当前正在下载的进度
	 */
	public static final String KEY_PROGRESS = "keyprogress";

	/**
	 * 当前正在下载的book的总大小
	 */
	public static final String KEY_MAX = "keymax";

	/**
	 * 当前正在下载的任务
	 */
	public static final String KEY_CURRENTDOWNTASK = "keycurrentDownTask";

	/**
	 * 当前下载的文件的下载状态
	 */
	public static final String KEY_SUCCESS = "keysuccess";

	/**
	 * 监听进度条值改变的广播标志
	 */
	public static final String LAPUTA_BROADCAST_PROGRESS_VALUE_CHANGE = "ProgressValueChange";

	/**
	 * 所有任务下载完成的标志广播
	 */
	public static final String LAPUTA_BROADCAST_DOWNLOAD_COMPLETE = "DownloadComplete";

	/**
	 * 传递将要下载的任务
	 */
	public static final String LAPUTA_BROADCAST_PASSCURRENTTASK = "passcurrenttask";

	/**
	 * 搜索的时候供下载的广播
	 */
	public static final String LAPUTA_BROADCAST_SEACHDOWNLOAD = "seachdownload";

	/**
	 * 搜索供下载的标志
	 */
	public static final int DOWNLOAD_SEACH_DEFAULT = 1;

	/**
	 * 搜索下载标志的key
	 */
	public static final String KEY_DOWNLOAD_SEACH = "keyDownloadSeach";

	/**
	 * 是否直接下载到书架的key
	 */
	public static final String KEY_IS_DIRECT_DOWNLOAD_TO_SHELF = "isDirectDownloadToShlef";

	/**
	 * 从首页下载书籍
	 */
	public static final int TYPE_DOWNLOAD_BOOK_FROM_FIRST_ACTIVITY = 0X00000001;

	/**
	 * 从书籍展示页面或者bookshelf上面的update上面点击下载
	 */
	public static final int TYPE_DOWNLOAD_BOOK_FROM_SHELF = 0X00000002;

	/**
	 * 用户添加书籍的URL下载的类型
	 */
	public static final int TYPE_DOWNLOAD_FROM_URL = 0X00000004;

	/**
	 * 用于列表单个书列表跳转到详细描述页面下载
	 */
	public static final int TYPE_DOWNLOAD_BOOK_FROM_NET_BOOK_SHOW_DETAIL = 0X00000008;

	/**
	 * Progress and completion listener for tasks of type TYPE_DOWNLOAD_BOOK_FROM_FIRST_ACTIVITY.
	 * It is static, so an activity can register it before the service exists, and mHandler calls
	 * it on the main thread.
	 */
	private static ProgressListener mUpdateDownloadListener;
	
	/**
	 * Listener for the overall progress of the database update tasks, fed by
	 * MSG_REFRESH_TOTAL_TASK_PROGRESS and MSG_UPDATE_COMPLETE.
	 */
	private static ProgressListener mTotalProgressListener;

	/**
	 * Task the worker is processing, written by the worker thread and read by the handler and by
	 * the search check; it still points at the last task after the loop ends.
	 */
	private DownloadTask mCurrentTask;

	/**
	 * FIFO queue that onStart adds to, the worker polls, and handlerDownloadFailed appends retries
	 * to; adds and polls synchronize on the queue itself.
	 */
	private final Queue<DownloadTask> mDownloadQueue = new LinkedList<DownloadTask>();

	/**
	 * 下载类型
	 */
	public static final String KEY_DOWNLOAD_TYPE = "keyDownloadType";

	/**
	 * Created lazily; each method that uses it first checks it for null and fetches the singleton.
	 */
	private DatabaseManager mDatabaseManager;

	/**
	 * 当未插入SD卡的时候，需要及时终止服务
	 */
	private static final String BROADCAST_ACTION_MEDIA_UNMOUNTED = "android.intent.action.MEDIA_UNMOUNTED";
	
	/**
	 * 停止下载任务的广播
	 */
	public static final String BROADCAST_ACTION_STOP_DOWNLOAD = "com.laputa.action.stopdownload";

	/**
	 * Recreated on each non-search onStart; only downloadBookCover uses it.
	 */
	private RemoteImageLoaderService mRemoteImageLoaderService;

	/**
	 * The notification, its manager and its RemoteViews are rebuilt by showNotificationBar for
	 * each task, and MSG_REFRESH_PROGRESS_BAR updates the views most recently built.
	 */
	private Notification mNotification;

	private NotificationManager mNotificationManager;

	private RemoteViews mProgressBarRemoteViews;

	/**
	 * One entry is added per task that addNewDownloadTaskIntoTaskQueue actually queues. Entries
	 * are consumed front first, one per downloaded book.
	 */
	private final ArrayList<Boolean> mIsToShelfFlagList = new ArrayList<Boolean>();
	
	/**
	 * 将关于正在下载的书籍信息传给后台Linstener
	 */
	private final String KEY_TASK_INFO = "bookInfo";

	/**
	 * 通知ID，用于标记进度条进行取消操作
	 */
	public static final String KEY_TASK_NOTIFICATION_ID = "keyTaskNotificationId";

	/**
	 * 总的任务数量
	 */
	private int updateTaskCount ;
	
	/**
	 * 刷新当前任务进度
	 */
	private final int MSG_REFRESH_PROGRESS_BAR = 0;

	/**
	 * 书籍存在的msg
	 */
	private final int MSG_BOOK_EXIST = 1;

	/**
	 * 开始进入下载
	 */
	private final int MSG_START_DOWNLOAD_NOTIFICATION = 2;

	/**
	 * 结束下载服务
	 */
	private final int MSG_STOP_SERVICE = 3;

	/**
	 * 网络不可用
	 */
	private final int MSG_NETEORK_NOT_AVAILABLE = 4;

	/**
	 * 下载完成
	 */
	private final int MSG_DOWNLOAD_COMPLETE = 5;

	/**
	 * 下载失败
	 */
	private final int MSG_DOWNLOAD_FAIL = 6;

	/**
	 * 刷新全局任务的进度
	 */
	private final int MSG_REFRESH_TOTAL_TASK_PROGRESS = 8;

	/**
	 * 更新任务完成的msg
	 */
	private final int MSG_UPDATE_COMPLETE = 9;

	/**
	 * SDcard还没有准备好
	 */
	private final int MSG_SDCARD_NOT_PREPARED = 10;

	/**
	 * 停止下载
	 */
	private final int MSG_STOP_DOWNLOAD = 11;

	/**
	 * Built once and then reused, so repeated card removals show the same toast object again.
	 */
	private Toast mToast;

	/**
	 * 下载线程是否正在运行
	 */
	private static volatile boolean isDownloadRunning = false;

	/**
	 * Created while the service is constructed on the main thread, so every case below runs there,
	 * serialising UI updates and listener calls.
	 */
	private final Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_REFRESH_PROGRESS_BAR:
				DownloadTask taskForRefresh  = (DownloadTask) msg.getData()
				.getSerializable(KEY_TASK_INFO);

				// Reaching the total clamps the value, shows 100%, drops any queued refresh
				// messages and toasts that the title is complete.
				if (taskForRefresh.getCurrentProgressValue() >= taskForRefresh.getTotalProgressValue()) {
					taskForRefresh.setCurrentProgressValue(taskForRefresh.getTotalProgressValue());
					mProgressBarRemoteViews.setTextViewText(
							R.id.progress, "100%");
					mProgressBarRemoteViews.setProgressBar(
							R.id.customProgressBar,
							taskForRefresh.getTotalProgressValue(),
							taskForRefresh.getCurrentProgressValue(), false);
					mHandler.removeMessages(MSG_REFRESH_PROGRESS_BAR);

					Toast.makeText(
							NetBookDownLoadService.this,
							new StringBuilder(String.valueOf(taskForRefresh.getNetCategoryInfo().getTitle()))
							.append(getString(R.string.download_completed))
							.toString(), Toast.LENGTH_LONG).show();

				} else {
					mProgressBarRemoteViews.setProgressBar(
							R.id.customProgressBar,
							taskForRefresh.getTotalProgressValue(),
							taskForRefresh.getCurrentProgressValue(), false);

					int progess = 0;
					if (taskForRefresh.getTotalProgressValue() == 0) {
						progess = 0;
					} else {
						// E.g. 512000 of 2048000 bytes gives 25. The long cast keeps the
						// multiplication by 100 from overflowing int for files above about 21 MB.
						progess = (int) ((long) taskForRefresh.getCurrentProgressValue() * 100
								/ taskForRefresh.getTotalProgressValue());
					}

					mProgressBarRemoteViews.setTextViewText(R.id.progress, new StringBuilder()
					.append(progess).append("%").toString());
					mNotificationManager.notify(taskForRefresh.getNotifiId(),
							mNotification);

					// Update tasks report to the static listener, and shelf tasks broadcast the
					// values. Every task built by addNewDownloadTaskIntoTaskQueue is a shelf task,
					// including URL and detail-page downloads.
					if (taskForRefresh.getTaskType() == TYPE_DOWNLOAD_BOOK_FROM_FIRST_ACTIVITY) {
						if (mUpdateDownloadListener != null) {
							mUpdateDownloadListener.onProgressValueChange(
									taskForRefresh.getCurrentProgressValue(),
									taskForRefresh.getTotalProgressValue());
						}
					} else if (taskForRefresh.getTaskType() == TYPE_DOWNLOAD_BOOK_FROM_SHELF) {
						sendProgressValueChangeBroadcast(
								taskForRefresh.getCurrentProgressValue(),
								taskForRefresh.getTotalProgressValue());

					}

				}

				break;

			/*
			 * 下载的书已经存在
			 */
			case MSG_BOOK_EXIST:
				// Sent by removeCurrentDownloadTask when the EPUB already exists. Listeners and
				// receivers get a false completion, the same as for a failure.
				DownloadTask taskForExist  = (DownloadTask) msg.getData()
				.getSerializable(KEY_TASK_INFO);

				if (mNotificationManager != null) {
					mNotificationManager.cancel(taskForExist.getNotifiId());
				}

				Toast.makeText(
						NetBookDownLoadService.this,
						new StringBuilder(String.valueOf(taskForExist.getNetCategoryInfo()
								.getTitle())).append(
								getString(R.string.download_item_exist))
								.toString(), Toast.LENGTH_LONG).show();
				if (taskForExist.getTaskType() == TYPE_DOWNLOAD_BOOK_FROM_SHELF) {
					sendDownloadCompleteBroadcast(false);
				} else if (taskForExist.getTaskType() == TYPE_DOWNLOAD_BOOK_FROM_FIRST_ACTIVITY) {
					if (mUpdateDownloadListener != null) {
						mUpdateDownloadListener.onDownloadComplete(false);
					}
				}
				break;
			case MSG_START_DOWNLOAD_NOTIFICATION:
				DownloadTask task = (DownloadTask) msg.getData()
				.getSerializable(KEY_TASK_INFO);

				showNotificationBar(task);
				break;

			case MSG_STOP_SERVICE:
				// If onStart queued more work after the loop drained while the flag stayed set, a
				// fresh worker thread takes it instead of the service stopping. initDownloadTask
				// starts no thread while the flag is true.
				synchronized (mDownloadQueue) {
					if (isDownloadRunning && !mDownloadQueue.isEmpty()) {
						new Thread(mEBookDownLoadRunnable).start();
						break;
					}
				}
				isDownloadRunning = false;
				// Only the last processed task is cleaned up here: its update row is deleted for
				// update tasks and its notification is cancelled.
				if (mCurrentTask != null) {

					if (mCurrentTask.getTaskType() == TYPE_DOWNLOAD_BOOK_FROM_FIRST_ACTIVITY) {

						mDatabaseManager.deleteUpdateTaskById(mCurrentTask
								.getNetCategoryInfo().getId());
					}

					if (mNotificationManager != null) {
						mNotificationManager
						.cancel(mCurrentTask.getNotifiId());
					}

				}
				stopSelf();
				break;
			// Only informs the user; a running download continues until a read fails or hits the
			// 30 s timeout.
			case MSG_NETEORK_NOT_AVAILABLE:
				Toast.makeText(NetBookDownLoadService.this,
						R.string.dlg_msg_network, Toast.LENGTH_LONG).show();
				break;

			/*
			 * 下载完成
			 */
			case MSG_DOWNLOAD_COMPLETE:
				DownloadTask taskForComplete = (DownloadTask) msg.getData()
				.getSerializable(KEY_TASK_INFO);

				if (mNotificationManager != null) {
					mNotificationManager
					.cancel(taskForComplete.getNotifiId());
				}

				// Success is reported to the static listener for update tasks and broadcast for
				// shelf tasks.
				if (taskForComplete.getTaskType() == TYPE_DOWNLOAD_BOOK_FROM_FIRST_ACTIVITY) {
					if (mUpdateDownloadListener != null) {
						mUpdateDownloadListener.onDownloadComplete(true);
					}
				} else if (taskForComplete.getTaskType() == TYPE_DOWNLOAD_BOOK_FROM_SHELF) {
					sendDownloadCompleteBroadcast(true);
				}

				break;

			case MSG_DOWNLOAD_FAIL:
				DownloadTask taskForFail = (DownloadTask) msg.getData()
				.getSerializable(KEY_TASK_INFO);

				if (mNotificationManager != null) {
					mNotificationManager
					.cancel(taskForFail.getNotifiId());
				}

				// The worker increments the retry count each time it takes the task, so a count of
				// 5 or less means handlerDownloadFailed put it back in the queue. Past that, the
				// task is given up and a false completion is reported.
				if (taskForFail.getRetryCount() <= 5) {

					Toast.makeText(
							NetBookDownLoadService.this,
							new StringBuilder(String.valueOf(taskForFail.getNetCategoryInfo().getTitle()))
							.append(getString(R.string.download_again))
							.toString(), Toast.LENGTH_LONG).show();

				} else {

					Toast.makeText(
							NetBookDownLoadService.this,
							new StringBuilder(String.valueOf(taskForFail.getNetCategoryInfo().getTitle()))
							.append(getString(R.string.download_failed))
							.toString(), Toast.LENGTH_LONG).show();

					if (taskForFail.getTaskType() == TYPE_DOWNLOAD_BOOK_FROM_SHELF) {
						sendDownloadCompleteBroadcast(false);
					} else if (taskForFail.getTaskType() == TYPE_DOWNLOAD_BOOK_FROM_FIRST_ACTIVITY) {
						if (mUpdateDownloadListener != null) {
							mUpdateDownloadListener.onDownloadComplete(false);
						}

					}

				}
				break;

			/*
			 * 更新当前任务总体进度
			 */
			case MSG_REFRESH_TOTAL_TASK_PROGRESS:
				if (mTotalProgressListener != null) {
					if (mDatabaseManager == null) {
						mDatabaseManager = DatabaseManager.getInstance(NetBookDownLoadService.this);
					} 
					// Completed count is the loaded total minus the rows the database still holds;
					// the current task is passed along for display.
					int value = updateTaskCount - mDatabaseManager.queryUpdateTaskCount();
					mTotalProgressListener.onProgressValueChange(value, updateTaskCount);
					mTotalProgressListener.onPassCurrentTask(mCurrentTask);
				}
				break;

			/*
			 * 一个任务处理结束后，根据剩余的更新任务数通知总进度监听
			 */
			case MSG_UPDATE_COMPLETE:
				if (mTotalProgressListener != null) {
					if (mDatabaseManager == null) {
						mDatabaseManager = DatabaseManager.getInstance(NetBookDownLoadService.this);
					} 
					// Sent after every task of any type; it reports true only once no update rows
					// remain.
					int value = mDatabaseManager.queryUpdateTaskCount();
					if(value == 0){
						mTotalProgressListener.onDownloadComplete(true);
					}else{
						mTotalProgressListener.onDownloadComplete(false);
					}
				}
				break;

			/*
			 * 当未装载sd卡，终止服务
			 */
			case MSG_SDCARD_NOT_PREPARED:
				// onDestroy, reached through stopSelf, clears isDownloadRunning, so the worker
				// ends after the book it is on.
				terminateAllDownloadingTask();
				stopSelf();
				break;
				
			case MSG_STOP_DOWNLOAD:
				
				//取消当前的下载任务
				if (mCurrentTask != null && mCurrentTask.getNotifiId() == msg.arg1) {
					
					// downloadEpubFile checks this after writing each chunk and then runs the
					// cancel cleanup instead of the failure path.
					isCancel = true;

					Toast.makeText(
							NetBookDownLoadService.this,
							new StringBuilder(String.valueOf(mCurrentTask.getNetCategoryInfo().getTitle()))
							.append(getString(R.string.download_cancel))
							.toString(), Toast.LENGTH_LONG).show();
					
					if (mCurrentTask.getTaskType() == TYPE_DOWNLOAD_BOOK_FROM_SHELF) {
						sendDownloadCompleteBroadcast(false);
					} else if (mCurrentTask.getTaskType() == TYPE_DOWNLOAD_BOOK_FROM_FIRST_ACTIVITY) {
						
					}
					
						int notificationId = msg.arg1;
						// The manager is fetched locally, so the cancel works even when the field
						// was never set.
						NotificationManager mNotificationManager = (NotificationManager) NetBookDownLoadService.this.getSystemService(Context.NOTIFICATION_SERVICE);
						mNotificationManager.cancel(notificationId);
				}
				
				break;
			}

		}
	};

	/**
	 * Worker loop; each iteration takes one task from the queue and either skips, downloads or
	 * re-queues it.
	 */
	private final Runnable mEBookDownLoadRunnable = new Runnable() {

		public void run() {

			isDownloadRunning = true;
			
			while (isDownloadRunning) {

				DownloadTask nextTask;
				synchronized (mDownloadQueue) {
					// Polling under the lock keeps the worker from racing the main thread's adds;
					// an empty queue ends the loop.
					nextTask = mDownloadQueue.poll();
				}
				if (nextTask == null) {
					break;
				}
				mCurrentTask = nextTask;
				// Reset per task, so a stop meant for an earlier book cannot abort this one.
				isCancel = false;

				// Counted before every attempt, retries included; this is the count the "5 or
				// less" checks compare.
				mCurrentTask.incRetryCount();

				int currentTaskType = mCurrentTask.getTaskType();

				// 前置设置这本书的一些消息
				setEachDownloadTaskInfo(currentTaskType);

				String bookName = mCurrentTask.getNetCategoryInfo().getTitle()
				.trim();

				String epubPath = SDCardIO.getNativeBookEpubFilePath(bookName);

				File epubFile = new File(epubPath);

				/*
				 * 如果文件存在并且大小不为空
				 */
				if (epubFile.exists() && epubFile.length() != 0) {
					removeCurrentDownloadTask();
				} else {

					// The cover is fetched before the EPUB on this same thread; a cover failure
					// does not stop the book download.
					downloadBookCover();

					downloadEpubFile();
				}

				// Sent for skipped, failed and completed tasks alike.
				mHandler.sendEmptyMessage(MSG_UPDATE_COMPLETE);

			}

			// Once the queue drains or isDownloadRunning is cleared, the handler stops the
			// service, unless tasks arrived meanwhile and the flag is still set. Stopping also
			// clears the flag, so a later start spawns a new thread.
			mHandler.sendEmptyMessage(MSG_STOP_SERVICE);

		}
	};


	/**
	 * The same receiver handles card removal and stop requests. The MEDIA_UNMOUNTED filter needs
	 * the "file" scheme because that broadcast carries a file URI. One unregisterReceiver call in
	 * onDestroy removes both registrations.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		mNetworkStatusWatcher = new NetworkStatusWatcher();
		mNetworkStatusWatcher.register(this);
		mNetworkStatusWatcher.setStatusListener(mStatusListener);

		IntentFilter filter = new IntentFilter(BROADCAST_ACTION_MEDIA_UNMOUNTED);
		filter.addDataScheme("file");
		registerReceiver(mBroadcastRec, filter);
		registerReceiver(mBroadcastRec, new IntentFilter(BROADCAST_ACTION_STOP_DOWNLOAD));
	}

	/**
	 * 网络状态监听
	 */
	NetworkStatusWatcher.StatusListener mStatusListener = new NetworkStatusWatcher.StatusListener() {

		// Only the loss of connectivity is acted on; a returning network triggers nothing.
		public void onNetworkStatusChange(boolean netStatus) {
			if (!netStatus) {
				mHandler.sendEmptyMessage(MSG_NETEORK_NOT_AVAILABLE);
			}
		}
	};

	/**
	 * Written on the main thread by MSG_STOP_DOWNLOAD and read by the worker; volatile makes the
	 * write visible across threads.
	 */
	private volatile boolean isCancel = false;


	/**
	 * Used for shelf tasks: receivers get the byte count so far under KEY_PROGRESS and the total
	 * under KEY_MAX.
	 */
	private void sendProgressValueChangeBroadcast(int progress, int max) {

		Intent intent = new Intent(LAPUTA_BROADCAST_PROGRESS_VALUE_CHANGE);

		intent.putExtra(KEY_PROGRESS, progress);
		intent.putExtra(KEY_MAX, max);

		sendBroadcast(intent);
	}

	/**
	 * Receivers read the outcome from KEY_SUCCESS: true only from MSG_DOWNLOAD_COMPLETE, and false
	 * for existing, failed or cancelled books.
	 */
	private void sendDownloadCompleteBroadcast(boolean success) {
		Intent intent = new Intent(LAPUTA_BROADCAST_DOWNLOAD_COMPLETE);
		intent.putExtra(KEY_SUCCESS, success);
		sendBroadcast(intent);
	}

	/**
	 * 将当前待下载的任务传递给显示下载进度页面
	 * 
	 * @param currentDownTask
	 */
	private void sendPassCurrentTask(DownloadTask currentDownTask) {
		Intent intent = new Intent(LAPUTA_BROADCAST_PASSCURRENTTASK);
		intent.putExtra(KEY_CURRENTDOWNTASK, currentDownTask);
		sendBroadcast(intent);
	}

	/**
	 * Builds a throwaway shelf task from the intent and only broadcasts when the book is already
	 * queued or downloading; nothing is added to the queue. The title is cleaned as in
	 * addNewDownloadTaskIntoTaskQueue.
	 */
	private void sendSeachDownloadBroadcast(Intent intent) {

		NetCategoryInfo item = (NetCategoryInfo) intent
		.getSerializableExtra(SELECT_NET_BOOK_TAG);

		item.setTitle(StringUtil.clearIllegalChars(item.getTitle()));

		DownloadTask task = new DownloadTask(item, TYPE_DOWNLOAD_BOOK_FROM_SHELF);

		/*
		 * 如果任务已经在下载队列中或者正在下载，发送广播提示该任务正在下载
		 */
		if (isExistInDownloadTaskList(task) || isInDownloadTask(task,
				mCurrentTask)) {
			Intent intentDowning = new Intent(LAPUTA_BROADCAST_SEACHDOWNLOAD);
			sendBroadcast(intentDowning);
		}
	}

	/**
	 * 判断将要下载的任务是否在任务队列中
	 * 
	 * @param task
	 * @return
	 */
	private boolean isExistInDownloadTaskList(DownloadTask task) {
		// Linear scan that stops at the first match; an empty queue gives false.
		boolean isExist = false;

		for (DownloadTask taskB : mDownloadQueue) {
			isExist = isInDownloadTask(taskB, task);

			if (isExist) {
				break;
			}
		}

		return isExist;

	}

	/**
	 * 比较传入的两个下载任务是否相同
	 * 
	 * @param taskA
	 * @param task
	 * @return
	 */
	private boolean isInDownloadTask(DownloadTask taskA, DownloadTask task) {

		// A null task or a null NetCategoryInfo on either side counts as different.
		boolean isBookEquals = false;

		if (taskA == null || task == null) {
			return isBookEquals;
		}

		NetCategoryInfo infoA = taskA.getNetCategoryInfo();

		NetCategoryInfo infoB = task.getNetCategoryInfo();

		if (infoA == null || infoB == null) {
			return isBookEquals;
		}

		isBookEquals = compareBookKernel(infoA.getCategoryExtend(),
				infoB.getCategoryExtend());

		return isBookEquals;

	}

	/**
	 * 比较两本书是否一样
	 * 
	 * @param extendA
	 * @param extendB
	 * @return
	 */
	private boolean compareBookKernel(NetCategoryExtend extendA,
			NetCategoryExtend extendB) {
		// Books match only when the EPUB, MOBI and PDF links all compare equal; titles are
		// ignored. E.g. the same EPUB link but different PDF links gives false.
		boolean isEquals = false;

		if (extendA == null || extendB == null) {
			return isEquals;
		}

		String Epub_A = extendA.getLinkDownloadEPUB();
		String Epub_B = extendB.getLinkDownloadEPUB();

		if (StringUtil.stringCompareSafely(Epub_A, Epub_B)) {

			Epub_A = extendA.getLinkDownloadMOBI();
			Epub_B = extendB.getLinkDownloadMOBI();

			if (StringUtil.stringCompareSafely(Epub_A, Epub_B)) {

				Epub_A = extendA.getLinkDownloadPDF();
				Epub_B = extendB.getLinkDownloadPDF();

				if (StringUtil.stringCompareSafely(Epub_A, Epub_B)) {
					isEquals = true;
				}
			}
		}

		return isEquals;
	}

	/**
	 * 添加从数据库里面获取的待更新的任务集合来填充下载任务队列
	 */
	private void addHeapedDownloadTaskFromDatabase() {
		if (mDatabaseManager == null) {
			mDatabaseManager = DatabaseManager.getInstance(this);
		}
		// Every pending update row is loaded. updateTaskCount takes the full row count even if
		// some of those tasks are already queued, and no shelf flag is added for these tasks.
		List<NetCategoryInfo> itemList = mDatabaseManager.queryAllUpdateTask();

		updateTaskCount = itemList.size();

		Toast.makeText(
				NetBookDownLoadService.this,
				new StringBuilder().append(itemList.size()).append(
						getString(R.string.toast_msg_excute_left_update_tasks))
						.toString(), Toast.LENGTH_LONG).show();

		for (int i = 0; i < itemList.size(); i++) {
			NetCategoryInfo info = itemList.get(i);

			DownloadTask task = new DownloadTask(info, TYPE_DOWNLOAD_BOOK_FROM_FIRST_ACTIVITY);

			synchronized (mDownloadQueue) {
				if (!mDownloadQueue.contains(task)) {
					mDownloadQueue.add(task);
				}
			}
		}
	}

	/**
	 * 将新的下载任务添加到队列里面
	 * 
	 * @param intent
	 */
	private void addNewDownloadTaskIntoTaskQueue(Intent intent) {

		// Defaults to false when the extra is missing; the stored flag later becomes the new
		// book's on-shelf value.
		boolean isToShelf = intent.getBooleanExtra(
				KEY_IS_DIRECT_DOWNLOAD_TO_SHELF, false);

		NetCategoryInfo item = (NetCategoryInfo) intent
		.getSerializableExtra(SELECT_NET_BOOK_TAG);

		// The cleaned title is used from here on for file paths and the database book name.
		item.setTitle(StringUtil.clearIllegalChars(item.getTitle()));

		DownloadTask task = new DownloadTask(item, TYPE_DOWNLOAD_BOOK_FROM_SHELF);

		synchronized (mDownloadQueue) {
			// The duplicate check and both adds sit under one lock, so the flag list and the queue
			// grow together for these tasks.
			if (!mDownloadQueue.contains(task)) {
				String toastContent = new StringBuilder().append(
						item.getTitle()).append(" ").append(
								getString(R.string.toast_msg_download_task_part1))
								.toString();
				Toast.makeText(this, toastContent, Toast.LENGTH_LONG).show();
				/*
				 * 主要是为了区分从那个页面下载的书籍，对应不同的处理
				 */
				mIsToShelfFlagList.add(isToShelf);
				mDownloadQueue.add(task);
			}

		}

	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		// A restart of the killed service brings no intent and nothing to download.
		if (intent == null) {
			stopSelf();
			return;
		}

		// Search requests only send the "already downloading" broadcast; they need no database,
		// image loader or SD card.
		if (DOWNLOAD_SEACH_DEFAULT == intent.getExtras().getInt(
				KEY_DOWNLOAD_SEACH)) {
			sendSeachDownloadBroadcast(intent);
		} else {

			if (mDatabaseManager == null) {
				mDatabaseManager = DatabaseManager.getInstance(this);
			}

			mRemoteImageLoaderService = new RemoteImageLoaderService();

			// Without a ready card nothing is queued and the service stops itself.
			if (SDCardIO.isSDCardPrepared()) {
				initDownloadTask(intent);
			} else {
				Toast.makeText(this, R.string.toast_sdcard, Toast.LENGTH_LONG)
				.show();
				stopSelf();
			}
		}
	}

	/**
	 * 初始化下载任务并启动下载线程
	 * 
	 * @param intent
	 */
	private void initDownloadTask(Intent intent) {

		// A missing type reads as 0 and matches no case. The worker may still start, find the
		// queue empty, and stop the service.
		int downloadType = intent.getExtras().getInt(KEY_DOWNLOAD_TYPE);

		switch (downloadType) {

		case TYPE_DOWNLOAD_BOOK_FROM_FIRST_ACTIVITY:

			addHeapedDownloadTaskFromDatabase();

			break;

		case TYPE_DOWNLOAD_BOOK_FROM_SHELF:
		case TYPE_DOWNLOAD_FROM_URL:
		case TYPE_DOWNLOAD_BOOK_FROM_NET_BOOK_SHOW_DETAIL:

			addNewDownloadTaskIntoTaskQueue(intent);

			break;

		}

		// Only one worker runs at a time. This check and set happen on the main thread; a loop
		// that has already drained is covered by MSG_STOP_SERVICE.
		if (!isDownloadRunning) {
			isDownloadRunning = true;
			new Thread(mEBookDownLoadRunnable).start();
		}

	}

	/**
	 * The listeners are stored in static fields, so they stay set across service instances until
	 * the matching remove method clears them.
	 */
	public static void setTotalProgressListenr(
			ProgressListener progressListener) {
		mTotalProgressListener = progressListener;
	}

	public static void removeTotalProgressListener() {
		mTotalProgressListener = null;
	}

	public static void setCurrentTaskListener(ProgressListener listener) {
		mUpdateDownloadListener = listener;
	}

	public static void removeCurrentTaskListener() {
		mUpdateDownloadListener = null;
	}

	private NetworkStatusWatcher mNetworkStatusWatcher;

	/**
	 * Start-only service; clients use intents and the static listeners, not binding.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * The worker thread is not interrupted; clearing the flag makes it exit after its current
	 * task.
	 */
	@Override
	public void onDestroy() {
		isDownloadRunning =false;
		mNetworkStatusWatcher.unregister(this);
		unregisterReceiver(mBroadcastRec);
		super.onDestroy();
	}

	/**
	 * Runs on the main thread from MSG_START_DOWNLOAD_NOTIFICATION and replaces the shared
	 * notification, views and manager with new ones for this task. The progress bar's initial
	 * values come from mCurrentTask, not from the task argument.
	 */
	public void showNotificationBar(DownloadTask task) {

		if (task == null) {
			return;
		}

		NetCategoryInfo itemInfo = task.getNetCategoryInfo();

		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		mNotification = new Notification(
				android.R.drawable.stat_sys_download, 
				getString(R.string.toast_msg_download_book_please_wait),
				System.currentTimeMillis());

		mProgressBarRemoteViews = new RemoteViews(getPackageName(),
				R.layout.download_progressbar);

		/*
		 * 使用自定义的view来作为进度条更新的话，因为View中本身含有Image控件，而且Image控件中的图片是setImageResource
		 * 所以每次更新progress的时候都必须的设置Image资源
		 */

		mProgressBarRemoteViews.setImageViewResource(R.id.notifyImage,
				R.drawable.icon);

		mProgressBarRemoteViews.setProgressBar(R.id.customProgressBar,
				mCurrentTask.getTotalProgressValue(),
				mCurrentTask.getCurrentProgressValue(), false);

		mProgressBarRemoteViews.setTextViewText(R.id.progress, "0%");

		if (itemInfo != null) {
			mProgressBarRemoteViews.setTextViewText(R.id.book_name,
					new StringBuilder().append(getString(R.string.downloading))
							.append(" ").append(itemInfo.getTitle()).toString());
		}

		mNotification.contentView = mProgressBarRemoteViews;

		// Tapping the notification opens the main tab activity with this task's notification id in
		// the extras; FLAG_AUTO_CANCEL then removes the notification.
		Intent notificationIntent = new Intent(this,
				MainScrollableTabActivity.class);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		Bundle bundle = new Bundle();
		Log.e(TAG, "task id = " + task.getNotifiId());
		bundle.putInt(KEY_TASK_NOTIFICATION_ID, task.getNotifiId());

		notificationIntent.putExtras(bundle);

		/*
		 * 使用FLAG_CANCEL_CURRENT，取消之前的PendingIntent，以携带新的通知ID
		 */
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

		mNotification.contentIntent = contentIntent;

		mNotification.flags |= Notification.FLAG_AUTO_CANCEL;

		mNotificationManager.notify(task.getNotifiId(), mNotification);

	}

	/**
	 * 设置每一个任务的一些信息，如下载状态等
	 * 
	 * @param currentTaskType
	 */
	private void setEachDownloadTaskInfo(int currentTaskType) {

		switch (currentTaskType) {

		case TYPE_DOWNLOAD_BOOK_FROM_FIRST_ACTIVITY:

			mHandler.sendEmptyMessage(MSG_REFRESH_TOTAL_TASK_PROGRESS);

			break;

		}

	}

	/**
	 * Skipped when the cover file exists or the task has no icon URL. The bitmap is saved as PNG,
	 * a format for which the quality argument has no effect. Any exception, including a null
	 * bitmap, deletes the partial file.
	 */
	private void downloadBookCover() {
		String bookName = mCurrentTask.getNetCategoryInfo().getTitle();

		// 当前图标文件所在的路径
		File nativeImgFile = new File(SDCardIO.getNativeBookCoverImagePath(bookName));

		if (!nativeImgFile.exists()) {
			String imgUrl = mCurrentTask.getNetCategoryInfo().getIconURL();
			if (imgUrl == null || TextUtils.isEmpty(imgUrl)) {
				return;
			}

			Bitmap b = mRemoteImageLoaderService.loadImage(imgUrl, true);

			try {
				FileOutputStream out = new FileOutputStream(nativeImgFile);
				b.compress(Bitmap.CompressFormat.PNG, 90, out);
				out.flush();
				if (out != null) {
					out.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
				if (nativeImgFile.exists()) {
					nativeImgFile.delete();
				}
			}

		}

	}

	/**
	 * Streams the EPUB link into a temporary file and renames it to the final path only when the
	 * download is judged complete. A completed book is inserted or updated in the database. An
	 * incomplete download goes to handlerDownloadFailed, and a cancelled one to
	 * doCancelTaskCleanWork.
	 */
	public void downloadEpubFile() {

		String bookName = mCurrentTask.getNetCategoryInfo().getTitle();

		File epubFile = new File(SDCardIO.getNativeBookTempEpubFilePath(bookName));

		boolean isComplete = false;

		try {

			String linkDownloadEPUB = mCurrentTask.getNetCategoryInfo()
					.getCategoryExtend().getLinkDownloadEPUB();

			URL url = new URL(HttpClient.encodeUrlString(linkDownloadEPUB));

			// Progress is reset, so a retried task counts from zero again.
			mCurrentTask.setCurrentProgressValue(0);
			mCurrentTask.setTotalProgressValue(0);
			HttpURLConnection connection = (HttpURLConnection) url
			.openConnection();
			connection.setConnectTimeout(30000);
			connection.setReadTimeout(30000);
			
			// Links containing this substring, in any letter case, get their own User-Agent
			// header.
			if(isShucangDownloadLink(linkDownloadEPUB)){
				connection.setRequestProperty("User-Agent", "LaputaReader");
			}
			connection.setRequestProperty("characterSet", "UTF-8");

			// HttpURLConnection returns -1 when the server sends no length. Progress reporting and
			// the byte-count completion check need a known length.
			int contentLength = connection.getContentLength();
			boolean canRefreshProgressBar = false;
			if (contentLength >= 0) {
				canRefreshProgressBar = true;
				mCurrentTask.setTotalProgressValue(contentLength);
			}

			// The notification is requested before the body is read, so the bar exists when the
			// refresh messages arrive.
			mHandler.sendMessage(formatMessage(mCurrentTask,
					MSG_START_DOWNLOAD_NOTIFICATION));

			InputStream is = connection.getInputStream();
			int length = connection.getContentLength();

			FileOutputStream fos = new FileOutputStream(epubFile);

			int len = 0;

			byte[] buf = new byte[1024];

			int currentRefreshStep = 0;

			while ((len = is.read(buf)) != -1) {

				// 总长度未知时使用连接返回的内容长度
				if (mCurrentTask.getTotalProgressValue() <= 0) {
					mCurrentTask.setTotalProgressValue(length);
				}
				
				fos.write(buf, 0, len);
				
				// The chunk is already written when a cancel is seen, but it is not added to the
				// progress.
				if(isCancel){
					break;
				}

				if (canRefreshProgressBar) {

					mCurrentTask.addCurrentProgress(len);

					int progess = 0;
					if (mCurrentTask.getTotalProgressValue() == 0) {
						progess = 0;
					} else {
						progess = (int) ((long) mCurrentTask.getCurrentProgressValue() * 100
								/ mCurrentTask.getTotalProgressValue());
					}

					/*
					 * 每前进5%刷新一次进度条，避免过于频繁地刷新
					 */

					if ((progess / 5 == currentRefreshStep)
							&& mCurrentTask.getCurrentProgressValue() != mCurrentTask
							.getTotalProgressValue()) {
						continue;
					} else {
						currentRefreshStep = progess / 5;
						mHandler.sendMessage(formatMessage(mCurrentTask,
								MSG_REFRESH_PROGRESS_BAR));
					}

				}

			}

			if (is != null) {
				is.close();
			}
			if (fos != null) {
				fos.close();
			}
			
			// A cancelled task is neither re-queued nor reported as failed; its book directory is
			// cleared instead.
			if (isCancel) {
				doCancelTaskCleanWork();
				isCancel = false;
				return;
			}

			// Without a length there is nothing to compare, so a stream that reaches its end
			// counts as complete and gets one final refresh.
			if (!canRefreshProgressBar) {
				isComplete = true;
				mHandler.sendMessage(formatMessage(mCurrentTask,
						MSG_REFRESH_PROGRESS_BAR));
			}

			// With a known length, the download counts as complete once all its bytes arrived. A
			// server that reports a length of 0 lands in the failure path.
			if (canRefreshProgressBar
					&& mCurrentTask.getTotalProgressValue() > 0
					&& mCurrentTask.getCurrentProgressValue() == mCurrentTask.getTotalProgressValue()) {
				isComplete = true;
			}

			// 如果没有下载完成,则进行超时再添加队列操作
			if (!isComplete) {

				// handlerDownloadFailed also deletes the temporary file, so the next attempt
				// starts from the first byte.
				handlerDownloadFailed(mCurrentTask);
				return;
			}

			// Completion is reported before the rename and the database writes; a later exception
			// here only gets logged.
			mHandler.sendMessage(formatMessage(mCurrentTask,
					MSG_DOWNLOAD_COMPLETE));

			String epubPath = SDCardIO.getNativeBookEpubFilePath(bookName);

			String coverpath = SDCardIO.getNativeBookCoverImagePath(bookName);

			// The final path is the one the worker's existence check inspects, so a later request
			// for the same title is skipped.
			epubFile.renameTo(new File(epubPath));

			BookInfo bookinfo = new BookInfo();

			bookinfo.setBookName(mCurrentTask.getNetCategoryInfo().getTitle()
					.trim());

			if (mDatabaseManager == null) {
				mDatabaseManager = DatabaseManager.getInstance(this);
			}

			// An existing record keeps its shelf flag. Its queued flag from mIsToShelfFlagList is
			// consumed and discarded.
			if (mDatabaseManager.isBookExist(bookinfo)) {
				if (mIsToShelfFlagList.size() > 0) {
					mIsToShelfFlagList.remove(0);
				}
				bookinfo = mDatabaseManager.queryBookByBookName(mCurrentTask
						.getNetCategoryInfo().getTitle().trim());

				bookinfo.setBookType(1);
				// The book gets an order value one below the current minimum in the database.
				bookinfo.setBookOrder(mDatabaseManager.getMinBookOrder() - 1);
				bookinfo.setBookDirPath(epubPath);
				bookinfo.setBookCoverPath(coverpath);

				String authorName = mCurrentTask.getNetCategoryInfo()
						.getCategoryExtend().getBookAuthorName().trim();
				// An empty author name falls back to the EBookFileUtil default.
				if (TextUtils.isEmpty(authorName)) {
					authorName = EBookFileUtil.getDefaultAuthorName();
				}
				bookinfo.setBookAuthorName(authorName);

				bookinfo.setBookDownloadURL(mCurrentTask
						.getNetCategoryInfo().getCategoryExtend()
						.getLinkDownloadEPUB().trim());
				// The source website is chosen by whether the EPUB link contains one fixed site
				// prefix; any other link is recorded with the second fixed site.
				if (mCurrentTask
						.getNetCategoryInfo()
						.getCategoryExtend()
						.getLinkDownloadEPUB()
						.trim()
						.contains("http://www.blazerbook.com")) {
					bookinfo.setBookSourceWebsite("http://www.blazerbook.com");
				} else {
					bookinfo.setBookSourceWebsite("http://www.feedbooks.com");
				}

				mDatabaseManager.updateBook(bookinfo);
			} else {
				bookinfo.setBookType(1);
				bookinfo.setBookOrder(mDatabaseManager.getMinBookOrder() - 1);
				bookinfo.setBookDirPath(epubPath);
				bookinfo.setBookCoverPath(coverpath);

				/*
				 * 正在下载的时候关于是否放在书架上面显示此标志为标志跳转页面
				 */
				if (mIsToShelfFlagList != null && mIsToShelfFlagList.size() > 0) {
					bookinfo.setIsBookOnShelf(mIsToShelfFlagList.get(0));
					mIsToShelfFlagList.remove(0);
				} else {
					bookinfo.setIsBookOnShelf(false);
				}

				String authorName = mCurrentTask.getNetCategoryInfo()
						.getCategoryExtend().getBookAuthorName();
				if (TextUtils.isEmpty(authorName)) {
					authorName = EBookFileUtil.getDefaultAuthorName();
				}
				bookinfo.setBookAuthorName(authorName);

				bookinfo.setBookDownloadURL(mCurrentTask
						.getNetCategoryInfo().getCategoryExtend()
						.getLinkDownloadEPUB());
				if (mCurrentTask
						.getNetCategoryInfo()
						.getCategoryExtend()
						.getLinkDownloadEPUB()
						.trim()
						.contains("http://www.blazerbook.com")) {
					bookinfo.setBookSourceWebsite("http://www.blazerbook.com");
				} else {
					bookinfo.setBookSourceWebsite("http://www.feedbooks.com");
				}

				mDatabaseManager.insertBook(bookinfo);
			}

			// The record is read back by name, so the category insert works on the stored row, not
			// the local object.
			bookinfo = mDatabaseManager.queryBookByBookName(bookinfo
					.getBookName());

			mDatabaseManager.insertBookToAllCategory(bookinfo);

			// A finished update task's row is removed, lowering the count that MSG_UPDATE_COMPLETE
			// compares with zero.
			if (mCurrentTask.getTaskType() == TYPE_DOWNLOAD_BOOK_FROM_FIRST_ACTIVITY) {
				mDatabaseManager.deleteUpdateTaskById(mCurrentTask
						.getNetCategoryInfo().getId());
			}
			

		} catch (Exception e) {
			e.printStackTrace();
			// Only exceptions thrown before completion count as failures. Once isComplete is true,
			// a database error leaves the renamed book in place without a retry.
			if (!isComplete) {

				handlerDownloadFailed(mCurrentTask);
			}
		}
	}
	
	/**
	 * Clears the directory that SDCardIO returns for this title. It only runs for the current
	 * task, after its streams are closed.
	 */
	private void doCancelTaskCleanWork() {
		if (mCurrentTask != null) {
			NetCategoryInfo info = mCurrentTask.getNetCategoryInfo();
			if (info != null) {
				String bookName = info.getTitle();
				String bookDir = SDCardIO.getNativeBookDir(bookName);
				
				FileSystemUtil.cleanDir(new File(bookDir)); 
			}
		}
		
	}


	private boolean isShucangDownloadLink(
			String linkDownloadEPUB) {
		return linkDownloadEPUB.toLowerCase().contains("shucang");
	}

	/**
	 * Used when the EPUB already exists: the update row is dropped for update tasks, and the main
	 * thread shows the "already exists" toast.
	 */
	private void removeCurrentDownloadTask() {

		if (mDatabaseManager == null) {
			mDatabaseManager = DatabaseManager.getInstance(this);
		}
		if (mCurrentTask.getTaskType() == TYPE_DOWNLOAD_BOOK_FROM_FIRST_ACTIVITY) {
			mDatabaseManager.deleteUpdateTaskById(mCurrentTask
					.getNetCategoryInfo().getId());
		}

		mHandler.sendMessage(formatMessage(mCurrentTask,
				MSG_BOOK_EXIST));
	}

	/**
	 * Every handler message that needs a task is built here, with the task under KEY_TASK_INFO
	 * where handleMessage reads it.
	 */
	private Message formatMessage(DownloadTask downloadTask, int msageCode) {
		Message message = new Message();
		message.what = msageCode;
		Bundle bundle = new Bundle();
		bundle.putSerializable(KEY_TASK_INFO, downloadTask);
		message.setData(bundle);

		return message;

	}

	/**
	 * 删除文件夹以及文件夹里面的所有文件，递归删除
	 * 
	 * @param folderFile
	 */
	public void deleteFolder(File folderFile) {

		File[] files = folderFile.listFiles();

		if (files != null) {
			// 遍历父文件夹的所有子文件，删除它们
			for (int i = 0; i < files.length; i++) {
				File oneFile = files[i];
				// 如果是文件，则直接删除
				if (oneFile.isFile() && oneFile.exists()) {
					oneFile.delete();
				}
				// 如果是文件夹，则递归的调用这个方法，对文件夹进行操作
				else if (oneFile.isDirectory()) {
					deleteFolder(oneFile);
				}
			}
		}
		// 删除文件夹
		folderFile.delete();
	}

	/**
	 * With 5 or fewer attempts the task goes back to the tail of the queue, so other queued books
	 * run before its retry. Past that, an update task's row is updated or deleted and the failure
	 * message is sent. E.g. a task at count 6 after the worker's increment is given up.
	 */
	private void handlerDownloadFailed(DownloadTask downloadTask) {

		if (downloadTask.getRetryCount() <= 5) {
			synchronized (mDownloadQueue) {
				mDownloadQueue.add(downloadTask);
			}
		} else {
			if (mDatabaseManager == null) {
				mDatabaseManager = DatabaseManager.getInstance(this);
			}
			if (downloadTask.getTaskType() == TYPE_DOWNLOAD_BOOK_FROM_FIRST_ACTIVITY) {
				int needDownTimes = downloadTask.getRetryCount();
				if (needDownTimes + 1 < 5) {
					downloadTask.setRetryCount(needDownTimes + 1);
					mDatabaseManager
					.updateUpdateTask(downloadTask.getNetCategoryInfo());
				} else {
					mDatabaseManager.deleteUpdateTaskById(downloadTask
							.getNetCategoryInfo().getId());
				}
			}

			mHandler.sendMessage(formatMessage(downloadTask, MSG_DOWNLOAD_FAIL));

		}

		/*
		 * 删除临时的epub文件，以便重新下载时从头开始
		 */
		String bookNameString = downloadTask.getNetCategoryInfo().getTitle();
		File file = new File(
				SDCardIO.getNativeBookTempEpubFilePath(bookNameString));
		if (file.exists()) {
			file.delete();
		}
	}

	/**
	 * Only queued tasks are cleared here: update rows are deleted for update tasks and their
	 * notifications are cancelled. The current task is handled by the stop path.
	 */
	private void terminateAllDownloadingTask() {

		for (DownloadTask task : mDownloadQueue) {

			if (task.getTaskType() == TYPE_DOWNLOAD_BOOK_FROM_FIRST_ACTIVITY) {
				mDatabaseManager.deleteUpdateTaskById(task
						.getNetCategoryInfo().getId());
			}

			if (mNotificationManager != null) {
				mNotificationManager.cancel(task.getNotifiId());
			}
		}

		if (mToast == null) {
			mToast = Toast.makeText(this, R.string.sdcard_not_available,
					Toast.LENGTH_SHORT);
		}
		mToast.show();

	}
	
	/**
	 * Runs on the main thread and only forwards to mHandler, so the work is done in the handler's
	 * cases.
	 */
	private final BroadcastReceiver mBroadcastRec = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			/*
			 * 如果检测到SDCARD 已经卸载了终止所有的任务并且把数据库的信息进行重置
			 */
			if (action.equals(BROADCAST_ACTION_MEDIA_UNMOUNTED)) {
				mHandler.sendEmptyMessage(MSG_SDCARD_NOT_PREPARED);
			} else if(action.equals(BROADCAST_ACTION_STOP_DOWNLOAD)){
				// The sender must put the task's notification id under KEY_TASK_NOTIFICATION_ID;
				// MSG_STOP_DOWNLOAD compares it with the current task.
				int notificationId = intent.getExtras().getInt(KEY_TASK_NOTIFICATION_ID);
				Message msg = new Message();
				msg.arg1 = notificationId;
				msg.what = MSG_STOP_DOWNLOAD;
				mHandler.sendMessage(msg);
			}

		}
	};

}
