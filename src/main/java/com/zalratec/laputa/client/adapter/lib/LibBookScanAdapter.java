/*
 * Extends the import adapter with addBookFile, which appends one entry to the shared list and
 * refreshes the view.
 */
package com.zalratec.laputa.client.adapter.lib;

import android.content.Context;

import com.zalratec.laputa.model.NativeFileInfo;

import java.util.ArrayList;

/**
 * 导入文件的适配器
 *
 */
public class LibBookScanAdapter extends LibBookImportAdapter {


    public LibBookScanAdapter(Context context, ArrayList<NativeFileInfo> fileList) {
    	super(context, fileList);
    }

    /**
     * Unlike addDate, this does not create the list when it is null.
     */
    public void addBookFile(NativeFileInfo fileInfo) {
        mFileList.add(fileInfo);
        this.notifyDataSetChanged();
    }
}
