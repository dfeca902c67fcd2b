package com.zalratec.laputa.client.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.zalratec.laputa.client.adapter.AutoLoadAdapter;

/**
 * A list that drives an AutoLoadAdapter: reaching the last row asks the adapter for the next
 * page, and whenever the list comes to rest the thumbnails of the visible rows are queued and
 * loaded. During a fling the adapter is put in smooth mode and image loading pauses. The footer
 * view shows only while a page is loading.
 */
public class AutoLoadListView extends ListView implements ListViewStatusChangeListener,
		AbsListView.OnScrollListener {
	private AutoLoadAdapter<?> mAutoLoadAdapter;
	private View mFooterView;
	private Object mFooterData;
	private boolean mFooterSelectable;

	public AutoLoadListView(Context context) {
		super(context);
		setOnScrollListener(this);
	}

	public AutoLoadListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnScrollListener(this);
	}

	public AutoLoadListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setOnScrollListener(this);
	}

	@Override
	public void addFooterView(View v, Object data, boolean isSelectable) {
		mFooterView = v;
		mFooterData = data;
		mFooterSelectable = isSelectable;
		super.addFooterView(v, data, isSelectable);
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		super.setAdapter(adapter);
		mAutoLoadAdapter = adapter instanceof AutoLoadAdapter ? (AutoLoadAdapter<?>) adapter : null;
		if (mAutoLoadAdapter != null) {
			mAutoLoadAdapter.setListViewStatusChangeListener(this);
			if (!mAutoLoadAdapter.isLoadingMore()) {
				hideFooterView();
			}
			// The list starts at rest, so the first rows get their thumbnails once laid out.
			post(new Runnable() {
				@Override
				public void run() {
					loadVisibleImages();
				}
			});
		}
	}

	@Override
	public void showFooterView() {
		if (mFooterView != null && getFooterViewsCount() == 0) {
			super.addFooterView(mFooterView, mFooterData, mFooterSelectable);
		}
	}

	@Override
	public void hideFooterView() {
		if (mFooterView != null) {
			removeFooterView(mFooterView);
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
			int totalItemCount) {
		if (mAutoLoadAdapter != null && totalItemCount > 0
				&& firstVisibleItem + visibleItemCount >= totalItemCount) {
			mAutoLoadAdapter.startLoadMore(firstVisibleItem, visibleItemCount, totalItemCount);
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (mAutoLoadAdapter == null) {
			return;
		}
		if (scrollState == SCROLL_STATE_IDLE) {
			loadVisibleImages();
		} else if (scrollState == SCROLL_STATE_FLING) {
			mAutoLoadAdapter.enableSmoothMode(true);
			mAutoLoadAdapter.stopBatchImageLoadTask();
		}
	}

	private void loadVisibleImages() {
		if (mAutoLoadAdapter == null) {
			return;
		}
		mAutoLoadAdapter.enableSmoothMode(false);
		int first = Math.max(0, getFirstVisiblePosition() - getHeaderViewsCount());
		mAutoLoadAdapter.initLoadQueue(first, getChildCount());
		mAutoLoadAdapter.startBatchImageLoadTask();
		mAutoLoadAdapter.refreshAdapter();
	}
}
