/*
 * Array adapter base for lists that grow page by page and fill in item images in the background.
 * startLoadMore runs one LoadMoreItemsTask at a time, guarded by isLoadingMore and the task field;
 * the subclass's loadMoreItems runs on a worker thread and its items are appended on the UI
 * thread. initLoadQueue queues visible items whose images are not cached, and BatchImageLoadTask
 * drains that shared queue, calling doLoadImageAction per item and posting MSG_REFRESH so
 * notifyDataSetChanged runs on the Handler's thread.
 */
package com.zalratec.laputa.client.adapter;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.widget.ArrayAdapter;

import com.zalratec.laputa.client.business.impl.NetCategoryManager;
import com.zalratec.laputa.client.view.ListViewStatusChangeListener;

import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

/**
 * @description 支持下拉列表，数据多时自动加载下一页数据
 */
public abstract class AutoLoadAdapter<T> extends ArrayAdapter<T> {
	private final String TAG = AutoLoadAdapter.class.getSimpleName();
	
	/**
	 * Items awaiting an image load; every access locks on the queue itself, and offerTask relies
	 * on its caller already holding that lock.
	 */
	private final Queue<T> mTaskQueue = new LinkedList<T>();
	private boolean isLoadingMore;
	private int mItemCountPrePage = 20;
	private Context mContext;
	private NetCategoryManager mNetCategoryManager;
	private ListViewStatusChangeListener mListViewStatusChangeListener;
	
	private BatchImageLoadTask mBatchImageLoadTask;
	private LoadMoreItemsTask mLoadMoreItemsTask;
	
	private final int MSG_REFRESH = 100;
	/**
	 * Created with no Looper argument, so it binds to the thread that builds the adapter and
	 * refreshes from the worker thread run there.
	 */
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (MSG_REFRESH == msg.what) {
				refreshAdapter();
			}
			super.handleMessage(msg);
		}
	};
	
	public AutoLoadAdapter(Context context, List<T> list) {
		super(context, 0, list);
		this.mContext = context;
	}
	
	public abstract void enableSmoothMode(boolean isEnabled);
	
	/**
	 * 判断是否还有更多数据可以加载.
	 */
	public abstract boolean hasMoreData(int firstVisibleItem, int visibleItemCount, int totalItemCount);
	
	/**
	 * 判断Item数据项是否已存在缓存中
	 */
	public abstract boolean isItemCached(T t);
	
	/**
	 * 异步线程加载显示图片。
	 * @param itemData 要加载图片的Item项数据
	 * @return 加载是否成功
	 */
	public abstract boolean doLoadImageAction(T itemData);
	
	/** 加载更多数据时回调 */
	public abstract List<T> loadMoreItems(int firstVisibleItem, int visibleItemCount, int totalItemCount);

	public void setListViewStatusChangeListener(ListViewStatusChangeListener listViewStatusChangeListener) {
		this.mListViewStatusChangeListener = listViewStatusChangeListener;
	}

	public int getItemCountPrePage() {
		return mItemCountPrePage;
	}

	public void setItemCountPrePage(int itemCountPrePage) {
		this.mItemCountPrePage = itemCountPrePage;
	}

	private void mergeListData(List<T> moreDataList) {
		if (moreDataList != null) {
			for (int i = 0, size = moreDataList.size(); i < size; i++) {
				this.add(moreDataList.get(i));
			}
		}
	}
	
	/** 更新Listview界面 */
	public void refreshAdapter() {
		 notifyDataSetChanged();
	}
	
	/** 刷新适配器数据源，刷新Listview界面 */
	public void refreshAdapterWithNewData(List<T> mylist) {
		// Replaces all items; mylist must be non-null because it is iterated directly.
		clear();
		for (T fileItem : mylist) {
			add(fileItem);
		}
		notifyDataSetChanged();
	}
	
	/**
	 * 将可见界面中未缓存的Item缩略图下载任务添加到队列中。
	 */
	public void initLoadQueue(int firstVisibleItem, int visibleItemCount) {
		// Positions past the item count are skipped: first 15, visible 10 and 20 items checks 15
		// to 19 only. An uncached item already waiting is queued again.
		int itemCount = getCount();
		synchronized (mTaskQueue) {
			for (int pos = firstVisibleItem; pos < firstVisibleItem + visibleItemCount; pos++) {
				if (pos < itemCount) {
					T data = getItem(pos);
					if (!isItemCached(data)) {
						offerTask(data);
					}
				}
			}
		}
	}
	
    /**
     * 开始加载更多Item项
     */
	public void startLoadMore(int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// A load starts only when no flag or task is set; execute runs onPreExecute at once, so
		// the flag is set before this returns.
		if (!isLoadingMore) {
			if (hasMoreData(firstVisibleItem, visibleItemCount, totalItemCount)) {
				if (mLoadMoreItemsTask == null) {
					mLoadMoreItemsTask = new LoadMoreItemsTask(firstVisibleItem, visibleItemCount, totalItemCount);
					mLoadMoreItemsTask.execute();
				} 
			} 
		}
	}
    
	/**
	 * 停止加载更多操作
	 */
	public void stopLoadMore() {
		if (mLoadMoreItemsTask != null) {
			// Interrupts the worker; onCancelled then clears the flag and task field instead of
			// onPostExecute.
			mLoadMoreItemsTask.cancel(true);
		}
	}
	
	private void offerTask(T t) {
		mTaskQueue.add(t);
	}
	
	/**
	 * 清空任务队列
	 */
	public void clearTaskQueue() {
		synchronized (mTaskQueue) {
			mTaskQueue.clear();
		}
	}
	
	/**
	 * 判断是否正在加载更多数据
	 */
	public boolean isLoadingMore() {
		return isLoadingMore;
	}
	
	public void startBatchImageLoadTask() {
		synchronized (mTaskQueue) {
			// The old reference is dropped without cancelling, so an earlier task may keep
			// draining the same queue; both poll under the lock, so each item goes to one task.
			if (mBatchImageLoadTask != null) {
				mBatchImageLoadTask = null;
			}
			mBatchImageLoadTask = new BatchImageLoadTask();
			mBatchImageLoadTask.execute(mTaskQueue);
		}
	}
	
	public void stopBatchImageLoadTask() {
		synchronized (mTaskQueue) {
			if (mBatchImageLoadTask != null) {
				// cancel(false) does not interrupt, so the item being loaded finishes and the loop
				// stops at its next isCancelled check.
				mBatchImageLoadTask.cancel(false);
			}
		}
	}
	
	/**下载缩略图线程*/
	private class BatchImageLoadTask extends AsyncTask<Queue<T>, Void, Void> { 
		@Override
		protected Void doInBackground(Queue<T>... taskQueues) {
			Queue<T> taskQueue = taskQueues[0];		
			if (taskQueue != null) {
				while (!isCancelled()) {
					T taskData;
					// Polls under the lock but loads outside it, so initLoadQueue can add items
					// meanwhile; an empty queue ends the task.
					synchronized (taskQueue) {
						if (taskQueue.isEmpty()) {
							break;
						}
						taskData = taskQueue.poll();
					}
					doLoadImageAction(taskData);
					mHandler.sendEmptyMessage(MSG_REFRESH);
				}
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			mBatchImageLoadTask = null;
			super.onPostExecute(result);
		}
		
		@Override
		protected void onCancelled() {
			mBatchImageLoadTask = null;
			super.onCancelled();
		}
	}
	
	/**执行加载下一页文件列表线程*/
	private class LoadMoreItemsTask extends AsyncTask<Void, Void, List<T>> {
		private final int mFirstVisibleItem;
		private final int mVisibleItemCount;
		private final int mTotalItemCount;
		
		public LoadMoreItemsTask(int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			this.mFirstVisibleItem = firstVisibleItem;
			this.mVisibleItemCount = visibleItemCount;
			this.mTotalItemCount = totalItemCount;
		}
		
		@Override
		protected void onPreExecute() {
			// Runs on the calling thread before doInBackground, which is what makes the flag guard
			// startLoadMore.
			isLoadingMore = true;
			if (mListViewStatusChangeListener != null) {
				mListViewStatusChangeListener.showFooterView();
			}
		}
		
		@Override
		protected List<T> doInBackground(Void... params) {
			return loadMoreItems(mFirstVisibleItem, mVisibleItemCount, mTotalItemCount);
		}
		
		/** Load next page items completed. */
		@Override
		protected void onPostExecute(List<T> moreList) {
			// Results are dropped when cancelled, null or without a context, and then the footer
			// is left shown.
			if (!isCancelled() && moreList != null && mContext != null) {
				if (mNetCategoryManager == null) {
					// Fetched once on first success and reused for later pages.
					mNetCategoryManager = NetCategoryManager.getInstance(mContext);
				}
				mNetCategoryManager.rfreshCurrentNextPageStatus();// 重新刷新下一页的状态
				mergeListData(moreList);
				refreshAdapter();
				if (mListViewStatusChangeListener != null) {
					mListViewStatusChangeListener.hideFooterView();
				}
			}
			// Cleared after the merge, or when nothing was loaded, so the next scroll can begin another load.
			isLoadingMore = false;
			mLoadMoreItemsTask = null;
		}
		
		@Override
		protected void onCancelled() {
			isLoadingMore = false;
			mLoadMoreItemsTask = null;
			super.onCancelled();
		}
	}
	
}
