/*
 * Adapter for a paged list of network catalogue entries, shown as rows with an icon, a title and
 * an optional summary. Further pages come from the shared NetCategoryManager through hasMoreData
 * and loadMoreItems, which the AutoLoadAdapter base calls. Images are fetched through a
 * RemoteImageLoaderService set to cache directory type 2. After doLoadImageAction fetches a cover,
 * a message to mHandler triggers notifyDataSetChanged so rows redraw. While smoothMode is on, book
 * rows show the default cover instead of loading a bitmap.
 */
package com.zalratec.laputa.client.adapter.net;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalratec.areader.R;
import com.zalratec.laputa.client.adapter.AutoLoadAdapter;
import com.zalratec.laputa.client.business.impl.NetCategoryManager;
import com.zalratec.laputa.manager.ImageCacheManager;
import com.zalratec.laputa.manager.image.RemoteImageLoaderService;
import com.zalratec.laputa.model.netdata.NetCategoryInfo;

import java.util.ArrayList;
import java.util.List;

public class NetCategoryAdapter extends AutoLoadAdapter<NetCategoryInfo> {
	private final String TAG = NetCategoryAdapter.class.getSimpleName();
	protected ArrayList<NetCategoryInfo> mCategoryList;
	protected Context mContext;
	protected final LayoutInflater mInflater;
	protected final Drawable mDefaultCategoryDrawable;
	protected final Drawable mDefaultBookDrawable;
	protected ImageCacheManager mImageCacheManager;
	protected NetCategoryManager mNetCategoryManager;
	protected RemoteImageLoaderService mRemoteImageLoaderService;
	private final int MSG_REFRESH = 1;
	
	/**
	 * Built with the no-argument constructor, so it runs on the looper of the thread that creates
	 * the adapter; refreshAdapter runs there whichever thread sends MSG_REFRESH.
	 */
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what){
				case MSG_REFRESH:
					refreshAdapter();
					break;
				default:
					break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Set by both setSmoothModeEnable and enableSmoothMode; getView reads it to decide whether
	 * book rows load a bitmap.
	 */
	protected boolean smoothMode = false;
	public NetCategoryAdapter(Context context, ArrayList<NetCategoryInfo> CategoryList) {
		super(context, CategoryList);
		mCategoryList = CategoryList;
		mContext = context;
		mInflater = LayoutInflater.from(context);
		mDefaultCategoryDrawable = context.getResources().getDrawable(R.drawable.ebook_category_list_icon);
		mDefaultBookDrawable = context.getResources().getDrawable(R.drawable.default_book_cover);
		
		mImageCacheManager = ImageCacheManager.getInstance();
		mNetCategoryManager = NetCategoryManager.getInstance(context);
		// 构建远程图标显示
		mRemoteImageLoaderService = new RemoteImageLoaderService();
		mRemoteImageLoaderService.setCachedDirType(2);
	}

	@Override
	public void refreshAdapter() {
		notifyDataSetChanged();
	}
	@Override
	public boolean doLoadImageAction(NetCategoryInfo currentItem) {
		// 根据图标路径加载图片
		String imageURL = currentItem.getCategoryExtend().getBookCoverURL();
		// Fetches the book cover URL, not the icon URL that showUnsmoothModeImage and isItemCached
		// use, and always reports success.
		mRemoteImageLoaderService.loadImage(imageURL, true);
		// Posts a message rather than calling refreshAdapter directly, so the redraw happens on
		// the handler's thread.
		mHandler.sendEmptyMessage(MSG_REFRESH);
		return true;
	}

	@Override
	public boolean hasMoreData(int firstVisibleItem, int visibleItemCount,
			int totalItemCount) {
		// Ignores the scroll position and defers entirely to the manager's paging state.
		return mNetCategoryManager.hasNextPageData();
	}

	@Override
	public boolean isItemCached(NetCategoryInfo item) {
		// Defaults to cached, so an entry without an EPUB link or icon URL never needs a load. For
		// example, an item with an EPUB link whose icon URL is missing from the image cache yields
		// false.
		boolean result = true;
		String linkDownloadEpub = item.getCategoryExtend().getLinkDownloadEPUB();
		if(linkDownloadEpub != null) {
			// 判断图片缓存目录是否已经包含该资源的缓存
			String itemURL = item.getIconURL();
			if(itemURL != null) {
				boolean isCached = mImageCacheManager.isImageCacheValid(itemURL);
				if(!isCached) {
					result = false;
				} else {
					result = true;
				}
			}
		}
		return result;
	}

	@Override
	public List loadMoreItems(int firstVisibleItem, int visibleItemCount,
			int totalItemCount) {
		return mNetCategoryManager.openNextPage();
	}

	@Override
	public NetCategoryInfo getItem(int position) {
		return mCategoryList.get(position);
	}
	
	public void setSmoothModeEnable(boolean mode)
	{
		smoothMode = mode;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		final NetCategoryInfo item = getItem(position);
		if(convertView == null){
			convertView = mInflater.inflate(R.layout.new_category_list_item, null);
		}
		holder = (ViewHolder)convertView.getTag();
		if(holder == null) {
			holder = new ViewHolder();
			ImageView iconImageView = (ImageView) convertView.findViewById(R.id.NetCatefgory_ImageView);
			TextView titleTextView = (TextView) convertView.findViewById(R.id.NetCatefgory_BookNameTextView);
			TextView summaryTextView = (TextView) convertView.findViewById(R.id.NetCatefgory_BookContentTextView);
			
			holder.mIconImageView = iconImageView;
			holder.mTitleTextView = titleTextView;
			holder.mSummaryTextView = summaryTextView;
		}
		
		// Category rows get mDefaultCategoryDrawable. Book rows get the default cover while
		// scrolling smoothly, or a loaded bitmap otherwise.
		if(needShowSelfImage(item)) {
			if(smoothMode) {
				holder.mIconImageView.setImageDrawable(mDefaultBookDrawable);
			} else {
				showUnsmoothModeImage(holder.mIconImageView, item);
			}
		} else {
			holder.mIconImageView.setImageDrawable(mDefaultCategoryDrawable);
		}
		
		holder.mTitleTextView.setText(item.getTitle());
		String summary = item.getSummary();
		// Visibility is set in both branches because a recycled row may carry the previous item's
		// state.
		if(summary != null) {
			holder.mSummaryTextView.setVisibility(View.VISIBLE);
			holder.mSummaryTextView.setText(summary);
		} else {
			holder.mSummaryTextView.setVisibility(View.GONE);
		}
		
		// Attaching the holder lets a recycled convertView skip the findViewById lookups next
		// time.
		convertView.setTag(holder);
		return convertView;
	}

	/**
	 * 判断是否显示自身图片
	 */
	protected boolean needShowSelfImage(NetCategoryInfo item) {
		// False only when the item has no EPUB link and its paid link equals DEFAULT_DOWNLOAD_URL;
		// getPaidLink must then be non-null. An item with an EPUB link keeps its own image
		// whatever its paid link.
		boolean result = true;
		if(item.getCategoryExtend().getLinkDownloadEPUB() == null && item.getPaidLink().equals(NetCategoryInfo.DEFAULT_DOWNLOAD_URL)) {
			result = false;
		} else {
			result = true;
		}
		
		return result;
		
	}
	
	/**
	 * 非平滑模式下的图片加载
	 */
	protected boolean showUnsmoothModeImage(ImageView icon, NetCategoryInfo item) {
		// Reports true whenever both arguments are non-null, whether or not a bitmap was found. A
		// null bitmap from the loader falls back to the default cover.
		boolean result = false;
		if(icon != null && item != null) {
			Bitmap bitmapImage = mRemoteImageLoaderService.loadImage(item.getIconURL(), false);
			// 使用远程图标显示
			if(bitmapImage != null) {
				icon.setImageDrawable(new BitmapDrawable(bitmapImage));
			} else {
				icon.setImageDrawable(mDefaultBookDrawable);
			}
			result = true;
		}
		
		return result;
	}
	
	@Override
	public void enableSmoothMode(boolean mode) {
		smoothMode = mode;
	}

	protected class ViewHolder {
		public ImageView mIconImageView;
		public TextView mTitleTextView;
		public TextView mSummaryTextView;
	}
}
