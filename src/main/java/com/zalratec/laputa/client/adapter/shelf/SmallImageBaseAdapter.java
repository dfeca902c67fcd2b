package com.zalratec.laputa.client.adapter.shelf;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * Base of the adapters whose rows show a small cover. Subclasses fill the row themselves; the row
 * passed up here is returned as it is.
 */
public abstract class SmallImageBaseAdapter extends BaseAdapter {
	public SmallImageBaseAdapter(Context context) {
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return convertView;
	}
}
