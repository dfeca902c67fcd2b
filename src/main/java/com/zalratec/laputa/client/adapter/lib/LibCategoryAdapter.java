/*
 * Lists category names, each row with an icon, and marks the row whose raw name equals the current
 * collection name. Five fixed English names map to built-in icons and localized labels. Any other
 * name gets a generic collection icon and keeps its raw text. The image-loading and paging hooks
 * of AutoLoadAdapter are all disabled. getView reads mCategoryList directly, which is the same
 * list reference given to the base class.
 */
package com.zalratec.laputa.client.adapter.lib;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalratec.areader.R;
import com.zalratec.laputa.client.adapter.AutoLoadAdapter;
import com.zalratec.laputa.model.NativeCategoryInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 书架的书籍的category adapter
 *
 */
public class LibCategoryAdapter extends AutoLoadAdapter<NativeCategoryInfo> {

	private LayoutInflater mLayoutInflater;

    private ArrayList<NativeCategoryInfo> mCategoryList;
    
    /**
     * This is compared with the raw category name, not with the localized label shown on the row.
     */
    private String mCurrentCollectionName;

    public LibCategoryAdapter(Context context, ArrayList<NativeCategoryInfo> categoryList,String categoryName) {
        super(context, categoryList);
        mCategoryList = categoryList;
        mLayoutInflater = LayoutInflater.from(context);
        mCurrentCollectionName = categoryName;
    }

    private class ViewHolder {
        ImageView icon;
        ImageView markImageView;
        TextView categoryName;
    }

    @Override
    public boolean doLoadImageAction(NativeCategoryInfo currentItem) {
        return false;
    }

    @Override
    public void enableSmoothMode(boolean enable) {

    }

    /**
     * No item counts as cached, and loadMoreItems returns null because hasMoreData never reports
     * more.
     */
    @Override
    public boolean isItemCached(NativeCategoryInfo item) {
        return false;
    }

    @Override
    public boolean hasMoreData(int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        return false;
    }

    @Override
    public List<NativeCategoryInfo> loadMoreItems(int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        return null;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	
        View view = convertView;
        ViewHolder viewHolder = null;
        
        // The holder is built only with a new view and is recovered from the tag when a view is
        // reused.
        if (view == null) {
            view = mLayoutInflater.inflate(R.layout.lib_category_list_item, null);
            viewHolder = new ViewHolder();
            viewHolder.icon = (ImageView) view.findViewById(R.id.LibCategoryImageView);
            viewHolder.categoryName = (TextView) view.findViewById(R.id.LibCategoryItemNameTextView);
            viewHolder.markImageView = (ImageView) view.findViewById(R.id.LibCurrentCollectionImageView);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }
        
        String categoryName = mCategoryList.get(position).getCategoryName();
        // The raw name is set first so that user-created categories keep it, and the fixed names
        // below overwrite it with a localized label.
        viewHolder.categoryName.setText(categoryName);
        
        ImageView imageView = viewHolder.icon;
        TextView textView = viewHolder.categoryName;
        ImageView markImageView = viewHolder.markImageView;

        // The match is exact and case-sensitive and happens before localization, so a current name
        // of "All" marks the "All" row even though it shows a translated label. INVISIBLE keeps
        // the mark's space, so labels stay aligned.
        if(categoryName.equals(mCurrentCollectionName)) {
        	markImageView.setVisibility(View.VISIBLE);
        } else {
        	markImageView.setVisibility(View.INVISIBLE);
        }
        
        // These keys must match the stored names exactly, including case; "all" would fall through
        // to the generic icon.
        if (categoryName.equals("My Favorites")) {
            imageView.setImageResource(R.drawable.icon_favor);
            textView.setText(R.string.category_my_favourite);
            
        } else if (categoryName.equals("Author")) {
            imageView.setImageResource(R.drawable.icon_author);
            textView.setText(R.string.category_author);
            
        } else if (categoryName.equals("All")) {
            imageView.setImageResource(R.drawable.icon_all);
            textView.setText(R.string.category_all);
            
        } else if (categoryName.equals("Recent Read")) {
            imageView.setImageResource(R.drawable.icon_latest_read);
            textView.setText(R.string.category_recent_read);
            
        } else if(categoryName.equals("PDF")) {
        	imageView.setImageResource(R.drawable.icon_pdf);
        	textView.setText(R.string.category_pdf);
        	
        } else {
        	//设置用户自己创建的colleciton的图标
            imageView.setImageResource(R.drawable.icon_local_collection);
        }
        return view;
    }
}
