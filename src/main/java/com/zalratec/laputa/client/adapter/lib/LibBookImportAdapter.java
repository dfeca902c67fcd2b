/*
 * A list adapter for file-import rows, where each row shows a file name and an icon chosen by
 * whether the entry is an EPUB book or a folder. Book rows also show either a check box or a tip.
 * The check box is ticked when the entry carries its own import mark or when the shared
 * LibBookImportManager reports a mark for it. The tip replaces the check box once the entry is
 * flagged as already imported. The backing list is one shared reference: it is replaced by
 * reFreshData, appended to by addDate and emptied by clear.
 */
package com.zalratec.laputa.client.adapter.lib;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalratec.areader.R;
import com.zalratec.laputa.client.business.impl.LibBookImportManager;
import com.zalratec.laputa.model.NativeFileInfo;

import java.util.ArrayList;

/**
 * 导入文件的适配器
 *
 */
public class LibBookImportAdapter extends BaseAdapter {

    private final LayoutInflater mLayoutInflater;

    /**
     * These widget fields are reassigned on every getView call, so after a bind they refer only to
     * the row bound last.
     */
    private TextView mNameTextView;

    private CheckBox mCheckBox;

    private TextView mTipTextView;

    private ImageView mImageView;

    protected ArrayList<NativeFileInfo> mFileList = new ArrayList<NativeFileInfo>();

    private LibBookImportManager mImportManager;
    
	public ArrayList<NativeFileInfo> getData() {
		return mFileList;
	}


    public LibBookImportAdapter(Context context, ArrayList<NativeFileInfo> fileList) {
        super();
        mFileList = fileList;
        mLayoutInflater = LayoutInflater.from(context);
        if(mImportManager == null) {
            mImportManager = LibBookImportManager.getInstance(context);
        }
    }


    @Override
    public int getCount() {
        return mFileList.size();
    }

    /**
     * This returns the boxed position, not the NativeFileInfo; callers that need the entry read it
     * from getData().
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
            // Recycled rows are reused as they are, so every widget state below must be set on
            // both branches.
            view = mLayoutInflater.inflate(R.layout.import_item, null);
        }
        NativeFileInfo fileInfo = mFileList.get(position); 
        mNameTextView = (TextView) view.findViewById(R.id.LibraryItemNameTextView);  
        mCheckBox  =(CheckBox) view.findViewById(R.id.onShelfCheckBox);
        mTipTextView = (TextView) view.findViewById(R.id.FileTipTextView);
        mNameTextView.setText(fileInfo.getFileName());
        mImageView  = (ImageView) view.findViewById(R.id.LibraryBookImageView);
        if (fileInfo.isEpubBook()) {
            mImageView.setBackgroundResource(R.drawable.type_book);
            // The row is ticked if either source holds a mark; for example, an entry unmarked
            // itself but marked in the manager still shows ticked.
            if (fileInfo.isImportMarked() || mImportManager.hasMarkImport(fileInfo)) {
                mCheckBox.setChecked(true);
            } else {
                mCheckBox.setChecked(false);
            }
            // Both visibilities are set explicitly because a recycled row may carry the opposite
            // state from an earlier entry.
            if(fileInfo.isHasAlreadyImported()) {
            	mCheckBox.setVisibility(View.GONE);
            	mTipTextView.setVisibility(View.VISIBLE);
            } else {
            	mTipTextView.setVisibility(View.GONE);
            	mCheckBox.setVisibility(View.VISIBLE);
            }
        } else {
            mImageView.setBackgroundResource(R.drawable.type_folder);
            mCheckBox.setVisibility(View.GONE);
            mTipTextView.setVisibility(View.GONE);
        }
        return view;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }


	/**
	 * This keeps the caller's list by reference rather than copying it.
	 */
	public void reFreshData(ArrayList<NativeFileInfo> fileList) {
        mFileList = fileList;
		this.notifyDataSetChanged();
	}

    /**
     * A null list is created on demand before the entry is appended.
     */
    public void addDate(NativeFileInfo fileInfo) {
        if(mFileList == null) {
            mFileList = new ArrayList<NativeFileInfo>();
        }
        mFileList.add(fileInfo);
        this.notifyDataSetChanged();
    }

    /**
     * This empties the list in place without notifying, so a caller still holding the same list
     * sees it emptied too.
     */
    public void clear() {
        if(mFileList != null) {
            mFileList.clear();
        }
    }

}
