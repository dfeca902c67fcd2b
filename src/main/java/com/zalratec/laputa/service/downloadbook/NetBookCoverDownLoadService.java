/*
 * Fetches book cover images in the background. Each start intent carrying a NetCategoryInfo adds a
 * user task to a queue, and a worker thread drains that queue. The worker searches the Google
 * Books feed by title for a thumbnail link and saves the image to the book's cover path on the SD
 * card. The worker never touches the UI: it posts Messages carrying the DownloadTask to mHandler,
 * which updates the notification progress bar and calls the static ProgressListeners. Those
 * listeners must be registered before the service starts. Failed tasks are requeued up to a retry
 * limit, and the handler stops the service once the queue is empty.
 */
package com.zalratec.laputa.service.downloadbook;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.widget.RemoteViews;

import com.zalratec.areader.R;
import com.zalratec.laputa.client.ui.MainScrollableTabActivity;
import com.zalratec.laputa.database.DatabaseManager;
import com.zalratec.laputa.manager.image.RemoteImageLoaderService;
import com.zalratec.laputa.model.BookInfo;
import com.zalratec.laputa.model.DownloadTask;
import com.zalratec.laputa.model.netdata.NetCategoryInfo;
import com.zalratec.laputa.service.ProgressListener;
import com.zalratec.laputa.util.HttpClient;
import com.zalratec.laputa.util.StringUtil;
import com.zalratec.laputa.util.ebook.EBookImageUtil;
import com.zalratec.laputa.util.network.NetworkStatusWatcher;
import com.zalratec.laputa.util.sdcard.SDCardIO;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Queue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NetBookCoverDownLoadService extends Service {

	private final String TAG = NetBookCoverDownLoadService.class.getSimpleName();
	public static final String KEY_DOWNLOAD_TYPE = "keyDownloadType";
	/**
	 * Intent extra holding the serializable NetCategoryInfo of the book whose cover is wanted;
	 * onStart needs it present, as addNewDownloadTaskIntoTaskQueue casts and dereferences it
	 * without a null check.
	 */
	public static final String SELECT_NET_BOOK_TAG = "bookForDownload";

	/**
	 * Pending tasks; add and poll lock on the queue itself because onStart adds from the main
	 * thread while the worker polls and requeues failures.
	 */
	private final Queue<DownloadTask> mDownloadQueue = new LinkedList<DownloadTask>();

	/**
	 * Static so callers can register before the service exists; keyed by the book's EPUB download
	 * link and read per task in setEachDownloadTaskInfo.
	 */
	private static HashMap<String, ProgressListener> mListenerMap = new HashMap<String, ProgressListener>();
	/**
	 * Static guard shared with the worker loop: set before a worker starts so onStart does not
	 * start a second one, and cleared in onDestroy so the loop ends after its current task.
	 */
	private static boolean isDownloadRunning = false;
	private NotificationManager mNotificationManager;
	private Notification mNotification;
	private RemoteViews mProgressBar;
	private RemoteImageLoaderService mRemoteImageLoaderService;
	private final String KEY_TASK_INFO = "bookInfo";
	/**
	 * Message codes handled by mHandler; codes sent through formatMessage carry the DownloadTask
	 * under KEY_TASK_INFO, while the others are sent empty.
	 */
	private final int MSG_REFRESH_PROGRESS_BAR = 0;
	private final int MSG_BOOK_EXIST = 1;
	private final int MSG_START_DOWNLOAD_NOTIFICATION = 2;
	private final int MSG_STOP_SERVICE = 3;
	private final int MSG_NETEORK_NOT_AVAILABLE = 4;
	private final int MSG_DOWNLOAD_COMPLETE = 5;
	private final int MSG_DOWNLOAD_FAIL = 6;
	private final int MSG_REFRESH_TOTAL_TASK_PROGRESS = 8;
	private final int MSG_UPDATE_COMPLETE = 9;
	private final int MSG_DOWNLOAD_IMAGE_FAIL = 10;
	private int updateTaskCount;

	private DatabaseManager mDatabaseManager;
	/**
	 * Task the worker is processing; handler cases such as showNotificationBar and the
	 * total-progress refresh also read it, so they see whichever task the worker holds when the
	 * message is handled.
	 */
	private DownloadTask mCurrentTask;

	private static ProgressListener mTotalProgressListener;
	private static ProgressListener mUpdateDownloadListener;
	/**
	 * Per-book listener for the current user task, looked up in setEachDownloadTaskInfo and
	 * removed from the map after completion or final failure.
	 */
	private ProgressListener mUserDownloadListener;

	@Override
	public void onCreate() {
		// Registered here and unregistered in onDestroy, so the watcher lives exactly as long as
		// the service.
		networkStatusWatcher = new NetworkStatusWatcher();
		networkStatusWatcher.register(this);
		networkStatusWatcher.setStatusListener(mStatusListener);
		super.onCreate();
	}

	@Override
	public void onStart(Intent intent, int startId) {

		super.onStart(intent, startId);
		if (mDatabaseManager == null) {
			mDatabaseManager = DatabaseManager.getInstance(this);
		}
		mRemoteImageLoaderService = new RemoteImageLoaderService();
		// Without an intent or a usable SD card nothing can be queued or saved, so the service
		// stops itself.
		if (intent != null && SDCardIO.isSDCardPrepared()) {
			initDownloadTask(intent);
		} else {
			stopSelf();
		}
	}

	/**
	 * Wraps the book in a type 2 task after stripping illegal characters from the title, since the
	 * title builds the cover and temp file paths. contains relies on DownloadTask equality, so a
	 * repeat request is dropped while the first is still queued; the task currently downloading is
	 * no longer in the queue and is not compared.
	 */
	private void addNewDownloadTaskIntoTaskQueue(Intent intent) {
		NetCategoryInfo itemInfo = (NetCategoryInfo) intent
				.getSerializableExtra(SELECT_NET_BOOK_TAG);
		itemInfo.setTitle(StringUtil.clearIllegalChars(itemInfo.getTitle()));
		// task type 2: download started by the user
		DownloadTask downloadTask = new DownloadTask(itemInfo, 2);
		synchronized (mDownloadQueue) {
			if (!mDownloadQueue.contains(downloadTask)) {
				String infoTitle = itemInfo.getTitle() + " " + getString(R.string.toast_msg_download_task_part1);
				mDownloadQueue.add(downloadTask);
			}
		}
	}

	/**
	 * Queues the task first, then starts a worker only if none is running; a running worker picks
	 * the new task up from the queue.
	 */
	private void initDownloadTask(Intent intent) {
		int downloadType = intent.getExtras().getInt(
				NetBookCoverDownLoadService.KEY_DOWNLOAD_TYPE);
		addNewDownloadTaskIntoTaskQueue(intent);
		if (!isDownloadRunning) {
			isDownloadRunning = true;
			new Thread(mEBookDownLoadRunnable).start();
		}

	}

	/**
	 * Keyed by the EPUB download link, so two books sharing a link replace each other's listener;
	 * getCategoryExtend() must be non-null.
	 */
	public static void addProgressListener(NetCategoryInfo netBookInfo, ProgressListener progressListener) {
		mListenerMap.put(netBookInfo.getCategoryExtend().getLinkDownloadEPUB(), progressListener);
	}

	public static void setTotalProgressListenr(ProgressListener progressListenr) {
		mTotalProgressListener = progressListenr;
	}

	public static void removeTotalProgressListener() {
		mTotalProgressListener = null;
	}

	public static void setCurrentTaskListener(ProgressListener progressListener) {
		mUpdateDownloadListener = progressListener;
	}

	public static void removeCurrentTaskListener() {
		mUpdateDownloadListener = null;
	}

	public static void removeProgressListener(NetCategoryInfo itemInfo) {
		if (itemInfo != null) {
			mListenerMap.remove(itemInfo.getCategoryExtend().getLinkDownloadEPUB());
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		isDownloadRunning = false;
		networkStatusWatcher.unregister(this);
		super.onDestroy();
	}

	/**
	 * Builds a fresh notification each call, starting at 0%, sized from mCurrentTask's progress
	 * values and posted under the task's notification id, which later refresh, complete and fail
	 * messages reuse. Tapping it opens MainScrollableTabActivity with activities above it cleared.
	 */
	public void showNotificationBar(NetCategoryInfo itemInfo) {
		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		mNotification = new Notification(android.R.drawable.stat_sys_download,
				getString(R.string.toast_msg_download_book_please_wait), System.currentTimeMillis());
		mProgressBar = new RemoteViews(getPackageName(), R.layout.download_progressbar);
		mProgressBar.setImageViewResource(R.id.notifyImage, R.drawable.icon);

		mProgressBar.setProgressBar(R.id.customProgressBar, mCurrentTask.getTotalProgressValue(),
				mCurrentTask.getCurrentProgressValue(), false);
		mProgressBar.setTextViewText(R.id.progress, "0%");
		if (itemInfo != null) {
			mProgressBar.setTextViewText(R.id.book_name, getString(R.string.downloading) + " "
					+ itemInfo.getTitle());
		}

		mNotification.contentView = mProgressBar;

		Intent notificationIntent = new Intent(this, MainScrollableTabActivity.class);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
		mNotification.contentIntent = contentIntent;

		mNotificationManager.notify(mCurrentTask.getNotifiId(), mNotification);
	}

	/**
	 * Only loss of connectivity is forwarded, as MSG_NETEORK_NOT_AVAILABLE on the handler.
	 */
	NetworkStatusWatcher.StatusListener mStatusListener = new NetworkStatusWatcher.StatusListener() {
		
		@Override
		public void onNetworkStatusChange(boolean isAvaliable) {
			if(isAvaliable == false){
				mHandler.sendEmptyMessage(MSG_NETEORK_NOT_AVAILABLE);
			}
		}
	};
	private NetworkStatusWatcher networkStatusWatcher;
	
	/**
	 * Type 2 picks this book's listener from the static map; type 1 update tasks post a
	 * total-progress refresh instead. Type 1 and any other type leave mUserDownloadListener as it
	 * was.
	 */
	private void setEachDownloadTaskInfo(int type) {
		switch (type) {
		case 2:
			mUserDownloadListener = mListenerMap.get(mCurrentTask.getNetCategoryInfo().getCategoryExtend().getLinkDownloadEPUB());
			break;
		case 1:
			mHandler.sendEmptyMessage(MSG_REFRESH_TOTAL_TASK_PROGRESS);
			break;
		}
	}

	/**
	 * Fetches only when no cover file exists yet; on any failure the partly written file is
	 * deleted so later existence checks do not take it for a cover.
	 */
	private void downloadBookCover() {
		String bookName = mCurrentTask.getNetCategoryInfo().getTitle();
		File nativeImageFile = new File(SDCardIO
				.getNativeBookCoverImagePath(bookName));
		if (!nativeImageFile.exists()) {
			String coverUrl = mCurrentTask.getNetCategoryInfo().getIconURL();
			if (coverUrl != null && !TextUtils.isEmpty(coverUrl)) {
				Bitmap bitmap = mRemoteImageLoaderService.loadImage(coverUrl, true);
				try {
					FileOutputStream out = new FileOutputStream(nativeImageFile);
					bitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
					out.flush();
					if (out != null) {
						out.close();
					}
				} catch (Exception e) {
					e.printStackTrace();
					if (nativeImageFile.exists()) {
						nativeImageFile.delete();
					}
				}
			}
		}
	}

	/**
	 * Two network steps: getImageUrlFromGoogle finds a thumbnail URL by title, then the image is
	 * streamed to the temp path and renamed to the cover path only once complete, so the worker's
	 * existence check never sees a partial cover. A null URL ends the method without requeueing,
	 * the lookup having already sent MSG_DOWNLOAD_IMAGE_FAIL.
	 */
	public void downloadImageFile(NetCategoryInfo netCategoryInfo) {
		String bookName = mCurrentTask.getNetCategoryInfo().getTitle();
		File tempImageFile = new File(SDCardIO
				.getNativeBookTempImagePath(bookName));

		boolean isDownloadComplete = false;

		try {
			String imageURL = getImageUrlFromGoogle(bookName);
			
			if(imageURL != null){
				mCurrentTask.getNetCategoryInfo().getCategoryExtend().setBookCoverURL(imageURL);
				URL url = new URL(imageURL);

				// Reset because the feed lookup stored the feed's length as the total.
				mCurrentTask.setCurrentProgressValue(0);
				mCurrentTask.setTotalProgressValue(0);
				HttpURLConnection conn = (HttpURLConnection) url
						.openConnection();
				conn.setConnectTimeout(30000);
				conn.setReadTimeout(30000);
				if (isShucangDownloadLink(imageURL)) {
					conn.setRequestProperty("User-Agent", "LaputaReader");
				}
				conn.setRequestProperty("User-Agent",
						"Mozilla/5.0 (Windows; U; Windows NT 6.1; zh-CN; rv:1.9.2.13) Gecko/20101203 Firefox/3.6.13");
				conn.setRequestProperty("Accept-Charset",
						"GB2312,utf-8;q=0.7,*;q=0.7");
				conn.setRequestProperty("Accept",
						"text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
				conn.setRequestProperty("Accept-Encoding", "gzip,deflate");
				conn.setRequestProperty("Keep-Alive", "115");

				boolean canNotifyProgressBar = false;
				// getContentLength returns -1 when the server sends no length; only a known length
				// enables percent tracking.
				int fileLength = conn.getContentLength();
				if (fileLength >= 0) {
					canNotifyProgressBar = true;
					mCurrentTask.setTotalProgressValue(fileLength);
				}
				mHandler.sendMessage(formatMessage(mCurrentTask,
						MSG_START_DOWNLOAD_NOTIFICATION));
				InputStream is = conn.getInputStream();

				int length = conn.getContentLength();

				FileOutputStream fos = new FileOutputStream(tempImageFile);

				byte[] bytes = new byte[1024];
				int len;
				int currentRefresh = 0;
				while ((len = is.read(bytes)) != -1) {

					// Reached when the total is not positive; with no length sent the total
					// becomes -1, so the refresh handler's current >= total branch later shows
					// 100%.
					if (mCurrentTask.getTotalProgressValue() <= 0) {
						mCurrentTask.setTotalProgressValue(length);
					}
					fos.write(bytes, 0, len);
					if (canNotifyProgressBar) {
						mCurrentTask.addCurrentProgress(len);
						int currentProgress;
						if (mCurrentTask.getTotalProgressValue() == 0) {
							currentProgress = 0;
						} else {
							// Integer percent, e.g. 30720 of 102400 bytes gives 30.
							currentProgress = (int) ((long) mCurrentTask
									.getCurrentProgressValue() * 100
									/ mCurrentTask.getTotalProgressValue());
						}

						// refresh the notification every 5 percent and at the end
						int temp = currentProgress / 5;
						// Also fires when the byte count reaches the total, so the final state is
						// always sent.
						if (temp != currentRefresh || mCurrentTask.getCurrentProgressValue() == mCurrentTask.getTotalProgressValue()) {
							mHandler.sendMessage(formatMessage(mCurrentTask,
									MSG_REFRESH_PROGRESS_BAR));
							currentRefresh = temp;
						}
					}

				}
				if (is != null) {
					is.close();
				}
				if (fos != null) {
					fos.close();
				}
				// Without a length the size cannot be checked, so reaching end of stream counts as
				// complete and one refresh is sent.
				if (!canNotifyProgressBar) {
					isDownloadComplete = true;
					mHandler.sendMessage(formatMessage(mCurrentTask,
							MSG_REFRESH_PROGRESS_BAR));
				}

				// When a length was sent, success needs a positive total and all its bytes. A zero
				// Content-Length falls through to handlerDownloadFailed.
				if (canNotifyProgressBar && mCurrentTask.getTotalProgressValue() > 0
						&& mCurrentTask.getCurrentProgressValue() == mCurrentTask.getTotalProgressValue()) {
					isDownloadComplete = true;
				}

				if (!isDownloadComplete) {
					handlerDownloadFailed(mCurrentTask);
					return;
				}

				// Completion is announced before the rename and database update.
				mHandler.sendMessage(formatMessage(mCurrentTask,
						MSG_DOWNLOAD_COMPLETE));
				String picFilePath = SDCardIO.getNativeBookCoverImagePath(bookName);

				// Moves the finished temp file onto the cover path the worker checks.
				tempImageFile.renameTo(new File(picFilePath));
				if (mDatabaseManager == null) {
					mDatabaseManager = DatabaseManager
							.getInstance(NetBookCoverDownLoadService.this);
				}
				// Only books with a stored id (not -1) have a database row: its cover download URL
				// is set to the book's icon URL, and an update task (type 1) leaves the update
				// table.
				if (netCategoryInfo.getId() != -1) {
					BookInfo bookInfo = mDatabaseManager
							.queryBookByBookID(netCategoryInfo.getId());
					bookInfo.setBookCoverDownloadURL(netCategoryInfo.getIconURL());
					mDatabaseManager.updateBookById(bookInfo);

					if (mCurrentTask.getTaskType() == 1) {
						mDatabaseManager.deleteUpdateTaskById(mCurrentTask.getNetCategoryInfo().getId());
					}
				}
				EBookImageUtil.deleteCachedCover(SDCardIO.getNativeBookCoverImagePath(netCategoryInfo.getTitle()));
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			if (!isDownloadComplete) {
				handlerDownloadFailed(mCurrentTask);
			}
		}
	}

	/**
	 * Case-insensitive substring test on the URL.
	 */
	private boolean isShucangDownloadLink(String epubURL) {
		return epubURL.toLowerCase().contains("shucang");
	}

	/**
	 * Used when the cover already exists: an update task is removed from the database as done, and
	 * listeners learn through MSG_BOOK_EXIST with a false result.
	 */
	private void removeCurrentDownloadTask() {
		if (mDatabaseManager == null) {
			mDatabaseManager = DatabaseManager.getInstance(NetBookCoverDownLoadService.this);
		}

		if (mCurrentTask.getTaskType() == 1) {
			mDatabaseManager.deleteUpdateTaskById(mCurrentTask.getNetCategoryInfo().getId());
		}
		mHandler.sendMessage(formatMessage(mCurrentTask, MSG_BOOK_EXIST));
	}

	/**
	 * Created when the service is constructed on the main thread, so all notification and listener
	 * calls run there while the worker only posts messages.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_REFRESH_PROGRESS_BAR:
				DownloadTask taskForRefresh = (DownloadTask) msg.getData().getSerializable(KEY_TASK_INFO);
				// At or past the total the bar is pinned to 100% and pending refreshes are
				// dropped; listeners get no progress call in this branch.
				if (taskForRefresh.getCurrentProgressValue() >= taskForRefresh.getTotalProgressValue()) // 下载完成
				{
					taskForRefresh.setCurrentProgressValue(taskForRefresh.getTotalProgressValue());
					mProgressBar.setTextViewText(R.id.progress, "100%");
					mProgressBar.setProgressBar(R.id.customProgressBar, taskForRefresh.getTotalProgressValue(),
							taskForRefresh.getCurrentProgressValue(), false);
					mHandler.removeMessages(MSG_REFRESH_PROGRESS_BAR);
				} else {
					mProgressBar.setProgressBar(R.id.customProgressBar, taskForRefresh.getTotalProgressValue(),
							taskForRefresh.getCurrentProgressValue(), false);
					int progressBarValue;
					if (taskForRefresh.getTotalProgressValue() == 0) {
						progressBarValue = 0;
					} else {
						// Integer percent, e.g. 512 of 2048 bytes gives 25.
						progressBarValue = taskForRefresh.getCurrentProgressValue() * 100 / taskForRefresh.getTotalProgressValue();
					}
					mProgressBar.setTextViewText(R.id.progress, progressBarValue + "%");
					mNotificationManager.notify(taskForRefresh.getNotifiId(), mNotification);

					// Type 1 progress goes to the static update listener, type 2 to the per-book
					// listener chosen for the current task.
					if (taskForRefresh.getTaskType() == 1) {
						if (mUpdateDownloadListener != null) {
							mUpdateDownloadListener.onProgressValueChange(taskForRefresh.getCurrentProgressValue(), taskForRefresh.getTotalProgressValue());
						}
					} else if (taskForRefresh.getTaskType() == 2) {
						if (mUserDownloadListener != null) {
							mUserDownloadListener.onProgressValueChange(taskForRefresh.getCurrentProgressValue(), taskForRefresh.getTotalProgressValue());
						}
					}
				}
				break;
			case MSG_BOOK_EXIST:
				DownloadTask taskExist = (DownloadTask) msg.getData().getSerializable(KEY_TASK_INFO);
				if (mNotificationManager != null) {
					mNotificationManager.cancel(taskExist.getNotifiId());
				}
				if (taskExist.getTaskType() == 2) {
					if (mUserDownloadListener != null) {
						mUserDownloadListener.onDownloadComplete(false);
						removeProgressListener(taskExist.getNetCategoryInfo());
					}
				} else if (taskExist.getTaskType() == 1) {
					if (mUpdateDownloadListener != null) {
						mUpdateDownloadListener.onDownloadComplete(false);
					}
				}
				break;

			case MSG_START_DOWNLOAD_NOTIFICATION:
				DownloadTask taskForShow = (DownloadTask) msg.getData().getSerializable(KEY_TASK_INFO);
				showNotificationBar(taskForShow.getNetCategoryInfo());
				break;

			case MSG_STOP_SERVICE:
				// The worker posts this after finding the queue empty; if a task arrived after
				// that check while isDownloadRunning stayed true, a new worker takes it instead of
				// the service stopping.
				if (isDownloadRunning && !mDownloadQueue.isEmpty()) {
					new Thread(mEBookDownLoadRunnable).start();
					break;
				}
				isDownloadRunning = false;
				stopSelf();
				break;
			case MSG_DOWNLOAD_COMPLETE:
				DownloadTask taskForComplete = (DownloadTask) msg.getData().getSerializable(KEY_TASK_INFO);
				if (mNotificationManager != null) {
					mNotificationManager.cancel(taskForComplete.getNotifiId());
				}
				if (taskForComplete.getTaskType() == 1) {
					if (mUpdateDownloadListener != null) {
						mUpdateDownloadListener.onDownloadComplete(true);
					}
				} else if (taskForComplete.getTaskType() == 2) {
					if (mUserDownloadListener != null) {
						mUserDownloadListener.onDownloadComplete(true);
						removeProgressListener(taskForComplete.getNetCategoryInfo());
					}
				}
				break;
			case MSG_DOWNLOAD_FAIL:
				DownloadTask taskFail = (DownloadTask) msg.getData().getSerializable(KEY_TASK_INFO);
				if (mNotificationManager != null) {
					mNotificationManager.cancel(taskFail.getNotifiId());
				}
				// Listeners hear of failure only when the retry count is past 5, the same limit
				// handlerDownloadFailed uses.
				if (taskFail.getRetryCount() > 5) {
					if (taskFail.getTaskType() == 2) {
						if (mUserDownloadListener != null) {
							mUserDownloadListener.onDownloadComplete(false);
							removeProgressListener(taskFail.getNetCategoryInfo());
						}
					} else if (taskFail.getTaskType() == 1) {
						if (mUpdateDownloadListener != null) {
							mUpdateDownloadListener.onDownloadComplete(false);
						}
					}
				}
				break;
			case MSG_REFRESH_TOTAL_TASK_PROGRESS:
				if (mTotalProgressListener != null) {
					if (mDatabaseManager == null) {
						mDatabaseManager = DatabaseManager
								.getInstance(NetBookCoverDownLoadService.this);
					}
					// Tasks done so far are the starting total minus rows still in the update
					// table, e.g. 10 - 4 = 6.
					int count = updateTaskCount - mDatabaseManager.queryUpdateTaskCount();
					mTotalProgressListener.onProgressValueChange(count, updateTaskCount);
					mTotalProgressListener.onPassCurrentTask(mCurrentTask);
				}
				break;
			case MSG_UPDATE_COMPLETE:
				if (mTotalProgressListener != null) {
					if (mDatabaseManager == null) {
						mDatabaseManager = DatabaseManager.getInstance(NetBookCoverDownLoadService.this);
					}

					// Posted after every task; reports true only once the update table is empty.
					if (mDatabaseManager.queryUpdateTaskCount() == 0) {
						mTotalProgressListener.onDownloadComplete(true);
					} else {
						mTotalProgressListener.onDownloadComplete(false);
					}

				}
				break;
			case MSG_DOWNLOAD_IMAGE_FAIL:
				DownloadTask imageFail = (DownloadTask) msg.getData().getSerializable(KEY_TASK_INFO);
				if (mNotificationManager != null) {
					mNotificationManager.cancel(imageFail.getNotifiId());
				}
				break;
			}
		}
	};

	/**
	 * Puts the task in a Bundle under KEY_TASK_INFO so each handler case reads back the task it
	 * concerns rather than mCurrentTask.
	 */
	private Message formatMessage(DownloadTask bookInfo, int msgId) {
		Message msg = new Message();
		msg.what = msgId;
		Bundle bundle = new Bundle();
		bundle.putSerializable(KEY_TASK_INFO, bookInfo);
		msg.setData(bundle);
		return msg;
	}

	/**
	 * Deletes children depth-first before the folder itself, because File.delete does not remove a
	 * non-empty directory; when listFiles gives null, only the file itself is deleted.
	 */
	public void deleteFolder(File file) {
		File files[] = file.listFiles();

		if (files != null) {
			for (int i = 0; i < files.length; i++) {
				File oneFile = files[i];
				if (oneFile.isFile() && oneFile.exists()) {
					oneFile.delete();
				} else if (oneFile.isDirectory()) {
					deleteFolder(oneFile);
				}
			}
		}
		file.delete();
	}

	/**
	 * Retry counts up to 5 go back on the queue, where the worker increments the count again on
	 * the next poll. Beyond that the task is given up: update tasks are adjusted in the database
	 * and MSG_DOWNLOAD_FAIL is posted. Either way the partial temp image is removed.
	 */
	private void handlerDownloadFailed(DownloadTask downloadTask) {

		if (downloadTask.getRetryCount() <= 5)// 如果超时次数小于最大超时次数，则重新开始下载
		{
			synchronized (mDownloadQueue) {
				mDownloadQueue.add(downloadTask);
			}
		} else {
			if (mDatabaseManager == null) {
				mDatabaseManager = DatabaseManager
						.getInstance(NetBookCoverDownLoadService.this);
			}
			if (downloadTask.getTaskType() == 1) {
				int retryCount = downloadTask.getRetryCount();

				retryCount++;

				if (retryCount < 5) {
					downloadTask.setRetryCount(retryCount);
					mDatabaseManager.updateUpdateTask(downloadTask
							.getNetCategoryInfo());
				} else {
					mDatabaseManager
							.deleteUpdateTaskById(downloadTask
									.getNetCategoryInfo().getId());
				}
			}

			mHandler.sendMessage(formatMessage(downloadTask,
					MSG_DOWNLOAD_FAIL));
		}
		String bookNameString = downloadTask.getNetCategoryInfo().getTitle();
		File tempImageFile = new File(SDCardIO
				.getNativeBookTempImagePath(bookNameString));

		if (tempImageFile.exists()) {
			tempImageFile.delete();
		}
	}

	/**
	 * Drains the queue one task at a time; polling happens under the queue lock, but each task
	 * runs outside it so onStart can keep adding.
	 */
	private Runnable mEBookDownLoadRunnable = new Runnable()

	{

		public void run() {
			isDownloadRunning = true;
			while (!mDownloadQueue.isEmpty() && isDownloadRunning == true) {
				synchronized (mDownloadQueue) {
					mCurrentTask = mDownloadQueue.poll();
				}
				// Every attempt counts toward the retry limit, the first included.
				mCurrentTask.incRetryCount();


				int taskType = mCurrentTask.getTaskType();


				setEachDownloadTaskInfo(taskType);

				String bookName = mCurrentTask.getNetCategoryInfo().getTitle()
						.trim();
				String bookCoverFilePath = SDCardIO
						.getNativeBookCoverImagePath(bookName);
				File bookCoverFile = new File(bookCoverFilePath);
				// A non-empty cover file means nothing to fetch; an empty one is downloaded again.
				if (bookCoverFile.exists() && bookCoverFile.length() != 0) {
					removeCurrentDownloadTask();
				} else {
					downloadImageFile(mCurrentTask.getNetCategoryInfo());
				}
				// Posted after each task, whether it succeeded or not.
				mHandler.sendEmptyMessage(MSG_UPDATE_COMPLETE);
			}
			// Posted when the queue is empty or isDownloadRunning was cleared; the handler decides
			// whether to stop.
			mHandler.sendEmptyMessage(MSG_STOP_SERVICE);
		}
	};

	/**
	 * Queries the Google Books volumes feed (first 10 results) for the title, with spaces turned
	 * into '+' before URL encoding. It also starts the notification, sized by the feed's length
	 * when known. The body is read whole and the first thumbnail href is returned, or null after
	 * posting MSG_DOWNLOAD_IMAGE_FAIL; IOExceptions propagate to downloadImageFile, which treats
	 * them as a failed attempt.
	 */
	private String getImageUrlFromGoogle(String bookName) throws IOException{
		final String baseUrl = "http://www.google.com/books/feeds/volumes?start-index=1&max-results=10&q=";
		String queryUrl = baseUrl + bookName.replace(" ", "+");
		URL url = new URL(HttpClient.encodeUrlString(queryUrl));
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setConnectTimeout(30000);
		conn.setReadTimeout(30000);
		conn.setRequestProperty("characterSet", "UTF-8");

		int length = conn.getContentLength();
		
		if(length >= 0){
			mCurrentTask.setTotalProgressValue(length);
		}
		mHandler.sendMessage(formatMessage(mCurrentTask, MSG_START_DOWNLOAD_NOTIFICATION));
		String content = StringUtil.convertInputStreamToString(conn.getInputStream());
		String result = parseImageUrlFromRespond(content);
		if(null == result){
			mHandler.sendMessage(formatMessage(mCurrentTask, MSG_DOWNLOAD_IMAGE_FAIL));
		}
		else{
			result = StringUtil.htmldecode(result);
		}
		
		return result;
	}
	
	/**
	 * Scans thumbnail link elements in document order and keeps the first non-empty href, which is
	 * group 2 (group 1 is the image type). Returns null when no element matches.
	 */
	private String parseImageUrlFromRespond(String content){
		Pattern p = Pattern.compile("<link rel='http://schemas\\.google\\.com/books/2008/thumbnail' type='([^']*)' href='([^']*)'");
		Matcher m = p.matcher(content);
		String result = null; 
		while(m.find()){
			result = m.group(2);
			if(TextUtils.isEmpty(result) == false){
				break;
			}
		}
		if(TextUtils.isEmpty(result) == false){
			// Removing "amp;" turns "&amp;" into "&". The zoom parameter is swapped before the URL
			// is used.
			result = result.replace("amp;", "").replace("zoom=5", "zoom=1");
		}
		return result;
	}
}
