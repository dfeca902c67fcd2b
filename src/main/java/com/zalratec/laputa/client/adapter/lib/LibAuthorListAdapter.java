/*
 * Shows one row per author name, each with the author-list icon; a name equal to unknown, ignoring
 * case and surrounding spaces, is shown as the localized unknown-author text.
 */
package com.zalratec.laputa.client.adapter.lib;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalratec.areader.R;

import java.util.ArrayList;

public class LibAuthorListAdapter extends BaseAdapter {

	private final LayoutInflater mLayoutInflater;
	private ArrayList<String> mLibCategories = new ArrayList<String>();
	private TextView mLibCateNameTextView;
	private ImageView mImageView;

	/**
	 * Keeps the caller's list itself rather than a copy, so later changes to it appear after the
	 * adapter is notified; a null list gives a count of zero.
	 */
	public LibAuthorListAdapter(Context context, ArrayList<String> list) {
		mLibCategories = list;
		mLayoutInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return null == mLibCategories ? 0 : mLibCategories.size();
	}

	/**
	 * Returns the position as a boxed Integer, not the author name.
	 */
	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			view = mLayoutInflater.inflate(R.layout.lib_category_list_item,
					null);
		}

		// Child views are looked up on every bind and stored in fields, so those fields always
		// refer to the row bound last.
		mImageView = (ImageView) view
				.findViewById(R.id.LibCategoryImageView);
		mLibCateNameTextView = (TextView) view
				.findViewById(R.id.LibCategoryItemNameTextView);

		mImageView.setImageResource(R.drawable.icon_author_list);
		String AuthorName = mLibCategories.get(position);
		if (!TextUtils.isEmpty(AuthorName)
				&& AuthorName.toLowerCase().trim().equals("unknown")) {
			mLibCateNameTextView.setText(R.string.unknown_author);
		} else {
			mLibCateNameTextView.setText(AuthorName);
		}

		return view;
	}

}
