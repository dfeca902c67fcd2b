/*
 * Gallery adapter for the daily recommendation covers, built over a fixed list with no paging:
 * hasMoreData is false and loadMoreItems returns null. The constructor queues every item for
 * background image loading through the AutoLoadAdapter base, using a RemoteImageLoaderService on
 * cache directory type 1. getView takes whatever bitmap the loader already holds, or the default
 * cover. It normalises that bitmap to EBookImageUtil's cover size and returns a plain ImageView
 * sized for a Gallery.
 */
package com.zalratec.laputa.client.adapter.net;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Gallery;
import android.widget.ImageView;

import com.zalratec.areader.R;
import com.zalratec.laputa.client.adapter.AutoLoadAdapter;
import com.zalratec.laputa.manager.ImageCacheManager;
import com.zalratec.laputa.manager.image.RemoteImageLoaderService;
import com.zalratec.laputa.model.netdata.NetCategoryInfo;
import com.zalratec.laputa.util.ebook.EBookImageUtil;
import com.zalratec.laputa.util.sdcard.SDCardIO;

import java.util.ArrayList;
import java.util.List;

/**
 * 今日推荐-- 图片显示适配器
 */
public class TodayImageAdapter extends AutoLoadAdapter<NetCategoryInfo> {
	int mGalleryItemBackground;
	// 每页最大显示的书籍数
	private final int BOOKS_PRE_PAGE = 3;
	// 当前上下文对象
	private Context mContext;
	private ArrayList<NetCategoryInfo> mNetCategoryList;
	private ImageCacheManager mImageCacheManager;
	private RemoteImageLoaderService mRemoteImageLoaderService;
	static final String dailyRecommendDirPath = SDCardIO
			.getDailyRecommendImageCacheDirPath();
	// 默认图片封面对象
	private Bitmap mDefaultBookCover;
	// 实际显示图片的宽度
	private int mBitMapWidth;
	
	public TodayImageAdapter(Context context,
			ArrayList<NetCategoryInfo> NetCategoryList, int width) {
		super(context, NetCategoryList);
		mImageCacheManager = ImageCacheManager.getInstance();
		mContext = context;
		mRemoteImageLoaderService = new RemoteImageLoaderService();
		mRemoteImageLoaderService.setCachedDirType(1);
		mNetCategoryList = NetCategoryList;
		// Integer share of the given width for one of three books per page; for example, 480 gives
		// 160 and 500 gives 166.
		mBitMapWidth = width / BOOKS_PRE_PAGE;
		mDefaultBookCover = BitmapFactory.decodeResource(
				mContext.getResources(), R.drawable.default_book_cover);

		// 获取Gallery 属性
		TypedArray type = mContext
				.obtainStyledAttributes(R.styleable.Gallery);
		type.recycle();
		
		// Runs in the constructor, so image loading starts as soon as the adapter exists.
		batchLoadImage();
	}

	private void batchLoadImage() {
		if(mNetCategoryList != null) {
			ArrayList<String> downloadURLs = new ArrayList<String>();
			for(NetCategoryInfo category : mNetCategoryList) {
				downloadURLs.add(category.getCategoryExtend().getBookCoverURL());
			}
			int total = mNetCategoryList.size();
			// Queues the whole list at once, from position 0 with the list size as bound, before
			// starting the batch task.
			initLoadQueue(0, total);
			startBatchImageLoadTask();
		}
	}

	@Override
	public int getCount() {
		return mNetCategoryList.size();
	}

	public NetCategoryInfo getItem(int position) {
		return mNetCategoryList.get(position);
	}

	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public boolean doLoadImageAction(NetCategoryInfo currentItem) {
		if(currentItem != null) {
			String imageURL = currentItem.getIconURL();
			mRemoteImageLoaderService.loadImage(imageURL, true);
		}
		// Returns false even after starting a load.
		return false;
	}

	@Override
	public boolean hasMoreData(int firstVisibleItem, int visibleItemCount,
			int totalItemCount) {
		return false;
	}

	@Override
	public boolean isItemCached(NetCategoryInfo item) {
		String url = item.getIconURL();
		// Looks only in the daily-recommendation cache directory, keyed by the icon URL.
		return mImageCacheManager.isImageCacheValid(dailyRecommendDirPath, url);
	}
	
	@Override
	public void enableSmoothMode(boolean mode) {
	}

	@Override
	public List<NetCategoryInfo> loadMoreItems(int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		return null;
	}

	// 封装每个显示的图片
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView i = (ImageView) convertView;
		if (i == null) {
			i = new ImageView(mContext);
		}
		// WRAP_CONTENT in both directions. The fixed Gallery layout params set below replace these
		// before the view is returned.
		i.setLayoutParams(new ViewGroup.LayoutParams(-2, -2));
		i.setAlpha(255);
		NetCategoryInfo item = mNetCategoryList.get(position);
		String bookCoverUrl = item.getIconURL();
		// Reads with the flag false, as NetCategoryAdapter's unsmooth path does. A null result
		// falls back to the shared default cover.
		Bitmap bitmapImage = mRemoteImageLoaderService.loadImage(bookCoverUrl, false);
		if(bitmapImage == null){
			bitmapImage = mDefaultBookCover;
		}
		
		int bitWidth = bitmapImage.getWidth();
		int bitHeight = bitmapImage.getHeight();
		// Processing depends on the exact source size. The first four sizes are scaled straight to
		// COVER_WIDTH by COVER_HEIGHT, and the three sizes with height 101 go through
		// createBookCoverWithTopWhite. Any other size, for example 100 by 150, goes through
		// createBookCover, so a one-pixel difference moves an image into that last branch.
		if((bitHeight ==114&&bitWidth==97)||(bitHeight ==171&&bitWidth==146)||(bitHeight ==165&&bitWidth==146)||(bitHeight ==170&&bitWidth==146)){
			bitmapImage = Bitmap.createScaledBitmap(bitmapImage, EBookImageUtil.COVER_WIDTH, EBookImageUtil.COVER_HEIGHT, true);
		}else if((bitHeight ==101&&bitWidth==82)||(bitHeight ==101&&bitWidth==84)||(bitHeight ==101&&bitWidth==81)){
			bitmapImage = EBookImageUtil.createBookCoverWithTopWhite(bitmapImage);
		}else{
			bitmapImage = EBookImageUtil.createBookCover(bitmapImage, EBookImageUtil.COVER_WIDTH, EBookImageUtil.COVER_HEIGHT);
		}
		i.setImageDrawable(new BitmapDrawable(bitmapImage));
		i.setScaleType(ImageView.ScaleType.FIT_XY);

		i.setLayoutParams(new Gallery.LayoutParams(EBookImageUtil.COVER_WIDTH, EBookImageUtil.COVER_HEIGHT));
		return i;
	}
}
