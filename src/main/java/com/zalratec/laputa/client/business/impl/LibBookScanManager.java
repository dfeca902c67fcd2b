/*
 * Imports files the user has marked into the book database as shelf books, without any folder
 * browsing. It uses the same support check as LibBookImportManager and builds file entries the
 * same way. Callers add and remove NativeFileInfo entries in a static set and then call
 * submitOperatedBookInfo. That call reports each file to the scan listener and inserts the files
 * whose path is not stored yet. The set stays filled until clear() runs.
 */
package com.zalratec.laputa.client.business.impl;

import android.content.Context;

import com.zalratec.laputa.client.business.INativeBookScanListener;
import com.zalratec.laputa.database.DatabaseManager;
import com.zalratec.laputa.model.BookInfo;
import com.zalratec.laputa.model.NativeFileInfo;
import com.zalratec.laputa.util.StringUtil;
import com.zalratec.laputa.util.ebook.EBookFileUtil;
import com.zalratec.laputa.util.sdcard.SDCardIO;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

public class LibBookScanManager {
    private static LibBookScanManager sInstance;

    private Context mContext;
    private DatabaseManager mDatabaseManager;

    private INativeBookScanListener mINativeBookScanListener;

    /**
     * Static, so marks survive across getInstance callers until clear() empties the set.
     */
    private static Set<NativeFileInfo> mOperatedEpubBookSet = new HashSet<NativeFileInfo>();// 用于记录被标记导入的ebook

    private LibBookScanManager(Context context) {
        mContext = context;
        if (mDatabaseManager == null) {
            mDatabaseManager = DatabaseManager.getInstance(context);
        }
    }

    /**
     * The first Context passed is kept; later arguments are ignored.
     */
    public static LibBookScanManager getInstance(Context c) {
        if (sInstance == null) {
            sInstance = new LibBookScanManager(c);
        }
        return sInstance;
    }

    public void setOnINativeBookScanListener(INativeBookScanListener iNativeBookScanListener) {
        this.mINativeBookScanListener = iNativeBookScanListener;
    }

    private boolean isSupportedBookFile(File file) {
        return LibBookImportManager.isSupportedBookFile(file);
    }

    /**
     * Returns null for a null, non-regular or missing file; the import flag comes from a database
     * lookup by absolute path.
     */
    private NativeFileInfo buildEpubFileInfo(File file) {
        if (file == null) {
            return null;
        }
        if (!file.isFile()) {// not a file
            return null;
        }
        if (!file.exists()) {// file not exists
            return null;
        }
        NativeFileInfo fileInfo = new NativeFileInfo();

        String fileName = file.getName().trim();
        fileInfo.setEpubBook(true);
        fileInfo.setFileName(fileName);
        int end = fileName.indexOf(".");
        if (end > 0) {
            String bookName = fileName.substring(0, end);
        }
        fileInfo.setFilePath(file.getAbsolutePath());
        fileInfo.setHasAlreadyImported(mDatabaseManager.isBookExistByPath(file.getAbsolutePath()));// 是否已经导入
        fileInfo.setImportMarked(false);// 暂时所有book都没有marked
        return fileInfo;
    }

    public boolean hasMarkImport(NativeFileInfo nativeFileInfo) {
        // Matching relies on NativeFileInfo's equals and hashCode.
        return mOperatedEpubBookSet.contains(nativeFileInfo);
    }

    public void addOperatedBookInfo(NativeFileInfo fileInfo) {
        mOperatedEpubBookSet.add(fileInfo);
    }

    public void removeOperatedBookInfo(NativeFileInfo fileInfo) {
        mOperatedEpubBookSet.remove(fileInfo);
    }

    public void submitOperatedBookInfo() {
        DatabaseManager mDatabaseManager = DatabaseManager.getInstance(mContext);
        int failedCount = 0;

        for (NativeFileInfo fileInfo : mOperatedEpubBookSet) {
            // setOnINativeBookScanListener must have been called first, because the listener is
            // invoked for every marked file before its checks.
            mINativeBookScanListener.onImportSumbit(fileInfo);

            String bookName = SDCardIO.cutFileEpubChars(fileInfo.getFileName());
            if (StringUtil.isContainIllegalChars(bookName)) {
                failedCount++;
            } else {
                String fileAbsolutePath = fileInfo.getFilePath();
                // A path that is already stored is skipped, so submitting twice does not create
                // duplicate books.
                if (!mDatabaseManager.isBookExistByPath(fileInfo.getFilePath())) {

                    BookInfo book = new BookInfo();
                    book.setBookName(bookName);// 书名
                    book.setBookAuthorName(EBookFileUtil.parseEpubAthorFromEpubFile(fileAbsolutePath, mContext));// 作者名
                    book.setBookDirPath(fileAbsolutePath);// 书籍本地存储路径
                    // The literal text "null" is stored, not a Java null.
                    book.setBookSourceWebsite("null");
                    book.setBookDownloadURL("null");
                    book.setBookCoverPath(SDCardIO.getNativeBookCoverImagePath(bookName));// 书籍封面路径
                    book.setIsBookOnShelf(true);// 放在书架上
                    // The minimum is fetched again on every insert, so a minimum of 3 gives 2,
                    // then 1 for the next book.
                    book.setBookOrder(DatabaseManager.getInstance(mContext).getMinBookOrder() - 1);
                    mDatabaseManager.insertBook(book);
                }
            }
        }
    }

    public void clear(){
        mOperatedEpubBookSet.clear();
    }
}
