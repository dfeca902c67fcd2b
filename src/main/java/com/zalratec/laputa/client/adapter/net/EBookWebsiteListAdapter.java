/*
 * Binds a list of WebsiteInfo entries to rows inflated from epub_website_item, each showing an
 * icon, a site name and a summary. getView fills the row from the model first. It then picks a
 * bundled icon and, for recognised sites, a bundled description by testing the site name against a
 * fixed sequence of names. Unrecognised sites keep the model's summary and get the generic
 * category icon.
 */
package com.zalratec.laputa.client.adapter.net;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalratec.areader.R;
import com.zalratec.laputa.model.WebsiteInfo;

import java.util.ArrayList;

// 显示适配器(选择网站)
public class EBookWebsiteListAdapter extends BaseAdapter {
	/**
	 * Replaced by the constructor's argument, which may be null; getCount then reports zero.
	 */
	private ArrayList<WebsiteInfo> mWebsites = new ArrayList<WebsiteInfo>();
	private final LayoutInflater mLayoutInflater;

	public EBookWebsiteListAdapter(Context c, ArrayList<WebsiteInfo> Websites) {
		mLayoutInflater = LayoutInflater.from(c);
		mWebsites = Websites;
	}

	public int getCount() {
		return mWebsites == null ? 0 : mWebsites.size();
	}

	/**
	 * Returns the position itself rather than the WebsiteInfo, so callers must look the entry up
	 * in their own list.
	 */
	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}
	public View getView(int position, View convertView, ViewGroup parent) {
		View view;
		ViewHolder holder;
		if(convertView == null) {
			convertView = mLayoutInflater.inflate(R.layout.epub_website_item, null);
		}
		view = convertView;
		
		// A holder is reused only if one is already attached as the view's tag; otherwise the
		// three child views are looked up again.
		holder = (ViewHolder)convertView.getTag();
		if(holder == null) {
			holder = new ViewHolder();
			ImageView iconImageView = (ImageView) view.findViewById(R.id.WebsiteImageView);
			TextView titleTextView = (TextView) view.findViewById(R.id.WebsiteNameTextView);
			TextView summaryTextView = (TextView) view.findViewById(R.id.WebsitesummaryTextView);
			
			holder.mIconImageView = iconImageView;
			holder.mTitleTextView = titleTextView;
			holder.mSummaryTextView = summaryTextView;
		}
		
		final WebsiteInfo website = mWebsites.get(position);
		
		// The name must be non-null, since equals and contains are called on it directly below.
		String webSiteName = website.getWebsiteName();
		holder.mTitleTextView.setText(webSiteName);
		// The model summary set here is overwritten by a bundled string in every recognised branch
		// and survives only in the final else.
		String webSiteSummary = website.getWebsiteSummary();
		// Branches are tried in order. The first three need an exact, case-sensitive name, the
		// next four match a substring, and only the last lowercases the name first. For example,
		// "Project Gutenberg" takes the Gutenberg branch, while "Blazer Books" matches none and
		// falls through to the generic icon.
		holder.mSummaryTextView.setText(webSiteSummary);
		// 根据网站名称定制样式
		if(webSiteName.equals("Blazer")) {
			holder.mIconImageView.setImageResource(R.drawable.blazer_icon);
			holder.mSummaryTextView.setText(R.string.website_desc_blazer);
		} else if(webSiteName.equals("Public Domain Books")) {
			holder.mIconImageView.setImageResource(R.drawable.feedbooks_icon);
			holder.mSummaryTextView.setText(R.string.website_desc_feedbooks);
		} else if(webSiteName.equals("Original Books")){
			// Shares the feedbooks icon and description with the previous branch.
			holder.mIconImageView.setImageResource(R.drawable.feedbooks_icon);
			holder.mSummaryTextView.setText(R.string.website_desc_feedbooks);
		} else if(webSiteName.contains("ManyBooks")){
			holder.mIconImageView.setImageResource(R.drawable.manybooks_icon);
			holder.mSummaryTextView.setText(R.string.website_desc_manybooks);
		} else if(webSiteName.contains("Gutenberg")) {
			holder.mIconImageView.setImageResource(R.drawable.gutenberg_icon);
			holder.mSummaryTextView.setText(R.string.website_desc_gutenberg);
		} else if(webSiteName.contains("Avayewn")) {
			holder.mIconImageView.setImageResource(R.drawable.avayewn_icon);
			holder.mSummaryTextView.setText(R.string.website_desc_avayewn);
		} else if(webSiteName.contains("Smashwords")) {
			holder.mIconImageView.setImageResource(R.drawable.smashwords_icon);
			holder.mSummaryTextView.setText(R.string.website_desc_smashwords);
		} else if(webSiteName.toLowerCase().contains("shucang")){
			holder.mIconImageView.setImageResource(R.drawable.shucang_icon);
			holder.mSummaryTextView.setText(R.string.website_desc_shucang);
		} else {
			holder.mIconImageView.setImageResource(R.drawable.ebook_category_list_icon);
		}
		return view;
	}
	
	/**
	 * Groups one row's icon, name and summary views as looked up in getView.
	 */
	private class ViewHolder {
		public ImageView mIconImageView;
		public TextView mTitleTextView;
		public TextView mSummaryTextView;
	}
}
