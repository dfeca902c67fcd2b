/*
 * Variant of NetCategoryAdapter for the daily recommendation list. It keeps the base class's
 * paging, smooth-mode flag and own-image-versus-category choice, but inflates
 * today_recom_list_item and fills only a cover and a title. Loaded covers pass through
 * EBookImageUtil.convertBitmapToLaputaBitmap before display.
 */
package com.zalratec.laputa.client.adapter.net;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalratec.areader.R;
import com.zalratec.laputa.model.netdata.NetCategoryInfo;
import com.zalratec.laputa.util.ebook.EBookImageUtil;

import java.util.ArrayList;

public class TodayListAdapter extends NetCategoryAdapter {
	public TodayListAdapter(Context context, ArrayList<NetCategoryInfo> CategoryList) {
		super(context, CategoryList);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		final NetCategoryInfo item = getItem(position);
		if(convertView == null){
			convertView = mInflater.inflate(R.layout.today_recom_list_item, null);
		}
		holder = (ViewHolder) convertView.getTag();
		// mSummaryTextView stays null in holders built here; nothing in this getView reads it.
		if(holder == null) {
			holder = new ViewHolder();
			ImageView iconImageView = (ImageView) convertView.findViewById(R.id.BookCoverImageView);
			TextView titleTextView = (TextView) convertView.findViewById(R.id.BookNameTextView);
			
			holder.mIconImageView = iconImageView;
			holder.mTitleTextView = titleTextView;
		}
		holder.mTitleTextView.setText(item.getTitle());
		
		// Same decision as the base getView: category rows get the category drawable, and book
		// rows the default cover while smoothMode is on.
		if(needShowSelfImage(item)) {
			if(smoothMode) {
				holder.mIconImageView.setImageDrawable(mDefaultBookDrawable);
			} else {
				showUnsmoothModeImage(holder.mIconImageView, item);
			}
		} else {
			holder.mIconImageView.setImageDrawable(mDefaultCategoryDrawable);
		}
		
		convertView.setTag(holder);
		
		return convertView;
	}
	
	@Override
	protected boolean showUnsmoothModeImage(ImageView icon, NetCategoryInfo item) {
		boolean result = false;
		if(icon != null && item != null) {
			// Same lookup as the base method, but only a non-null bitmap is converted, so the
			// fallback default cover is shown unconverted.
			Bitmap bitmapImage = mRemoteImageLoaderService.loadImage(item.getIconURL(), false);
			if(bitmapImage != null) {
				bitmapImage = EBookImageUtil.convertBitmapToLaputaBitmap(bitmapImage);
				icon.setImageDrawable(new BitmapDrawable(bitmapImage));
			} else {
				icon.setImageDrawable(mDefaultBookDrawable);
			}
			result = true;
		}
		
		return result;
	}
}
