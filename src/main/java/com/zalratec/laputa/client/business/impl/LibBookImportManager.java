/*
 * Lets the user browse external storage one folder at a time, listing subfolders and supported
 * book files, and import the marked books into the database as shelf books. A static path stack
 * holds the folders visited, and its top is the current folder. openRootDir pushes the storage
 * root, openDir pushes a chosen folder and closeDir pops back up. Each of these refills the shared
 * currentDir and passes it to the listener. Files marked through addOperatedBookInfo go into a
 * static set, which submitOperatedBookInfo writes to the database before rebuilding the listing. A
 * path must be pushed before isRootDir or closeDir runs.
 */
package com.zalratec.laputa.client.business.impl;

import android.content.Context;

import com.zalratec.laputa.client.business.INativeBookImportListener;
import com.zalratec.laputa.database.DatabaseManager;
import com.zalratec.laputa.model.BookInfo;
import com.zalratec.laputa.model.NativeDirInfo;
import com.zalratec.laputa.model.NativeFileInfo;
import com.zalratec.laputa.util.StorageHelper;
import com.zalratec.laputa.util.StringUtil;
import com.zalratec.laputa.util.ebook.EBookFileUtil;
import com.zalratec.laputa.util.sdcard.SDCardIO;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.Stack;

import org.geometerplus.fbreader.formats.PluginCollection;
import org.geometerplus.zlibrary.core.filesystem.ZLFile;
import org.geometerplus.zlibrary.core.filesystem.ZLPhysicalFile;

public class LibBookImportManager {
	private static LibBookImportManager sInstance;

	private Context mContext;
	private DatabaseManager mDatabaseManager;

	private INativeBookImportListener mListener;

	/**
	 * Static, so every caller shares one navigation history; the top entry is the folder being
	 * shown.
	 */
	private static Stack<String> dirPathStack = new Stack<String>();
	private static NativeDirInfo currentDir = new NativeDirInfo();

	private static Set<NativeFileInfo> mOperatedEpubBookSet = new HashSet<NativeFileInfo>();// 用于记录被标记导入的ebook

	/**
	 * Resolved once when the class loads; isRootDir compares against this exact string.
	 */
	private static String ROOT_DIR_PATH = StorageHelper.getExternalStorageDirectory().getAbsolutePath();

	private LibBookImportManager(Context context) {
		mContext = context;
		if (mDatabaseManager == null) {
			mDatabaseManager = DatabaseManager.getInstance(context);
		}
	}

	/**
	 * Only the first call's Context is kept; later calls return the same instance and ignore their
	 * argument.
	 */
	public static LibBookImportManager getInstance(Context c) {
		if (sInstance == null) {
			sInstance = new LibBookImportManager(c);
		}
		return sInstance;
	}

	public void setNativeBookScanListener(INativeBookImportListener listener) {
		this.mListener = listener;
	}

	public void openRootDir() {
		dirPathStack.push(ROOT_DIR_PATH);
		currentDir.setSubFileList(filterDirAndFile(dirPathStack.peek()));
		if (mListener != null)
			mListener.OnScanComplete(currentDir, false);
	}

	public void openDir(String seclectedDirPath) {
		if (currentDir == null) {
			currentDir = new NativeDirInfo();
		}
		// Stack.push returns its argument, so the pushed path also becomes currentDir's path.
		currentDir.setDirPath(dirPathStack.push(seclectedDirPath));
		currentDir.setSubFileList(filterDirAndFile(seclectedDirPath));
		if (mListener != null)
			mListener.OnScanComplete(currentDir, false);
	}

	public void closeDir() {
		boolean hasReachRooDir = false;
		// At the root nothing is popped: the marks are dropped and the listener gets the unchanged
		// listing with true. Otherwise the parent folder is relisted and reported with false.
		if (isRootDir()) {
			hasReachRooDir = true;
			mOperatedEpubBookSet.clear();
		} else {
			dirPathStack.pop();
			String upLevelDirPath = dirPathStack.peek();
			if (currentDir == null) {
				currentDir = new NativeDirInfo();
			}
			currentDir.setDirPath(upLevelDirPath);
			currentDir.setSubFileList(filterDirAndFile(upLevelDirPath));
		}
		if (mListener != null)
			mListener.OnScanComplete(currentDir, hasReachRooDir);
	}

	public String getCurrentDir() {
		return dirPathStack.isEmpty() ? null : dirPathStack.peek();
	}

	public boolean isRootDir() {
		// getCurrentDir returns null on an empty stack, so this needs at least one pushed path.
		return getCurrentDir().equals(ROOT_DIR_PATH);
	}

	private ArrayList<NativeFileInfo> filterDirAndFile(String seclectedDirPath) {
		ArrayList<NativeFileInfo> filterFileList = new ArrayList<NativeFileInfo>();
		java.io.File[] subFiles = SDCardIO.openDir(seclectedDirPath);
		// Folders are always listed and never flagged as books; other files appear only when
		// supported, in the order SDCardIO.openDir returns them.
		for (File file : subFiles) {
			if (file.isDirectory()) {
				NativeFileInfo fileInfo = new NativeFileInfo();
				fileInfo.setFileName(file.getName());// 文件夹名称
				fileInfo.setHasAlreadyImported(false);
				fileInfo.setEpubBook(false);
				fileInfo.setFilePath(file.getAbsolutePath());// 文件路径
				fileInfo.setImportMarked(false);
				filterFileList.add(fileInfo);
			} else {
				if (isSupportedBookFile(file)) {
					filterFileList.add(buildEpubFileInfo(file));
				}
			}
		}
		return filterFileList;
	}

	/**
	 * A file counts as supported when it is a PDF (opened in the PDF container) or PluginCollection
	 * has a reader plugin for it. LibBookScanManager uses the same check.
	 */
	public static boolean isSupportedBookFile(File file) {
		ZLFile zlfile = new ZLPhysicalFile(file);
		final PluginCollection pluginCollection = PluginCollection.Instance();
		// The suffix check is case-sensitive, so "a.PDF" is listed only if a plugin accepts it.
		return file.getName().endsWith(".pdf") || pluginCollection.getPlugin(zlfile) != null;
	}

	/**
	 * Returns null for a null, non-regular or missing file; otherwise every supported file, PDF
	 * included, is flagged as an ebook.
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
		// Whether a file counts as already imported depends on its absolute path matching a stored
		// book, so a moved copy shows as new.
		fileInfo.setHasAlreadyImported(mDatabaseManager.isBookExistByPath(file.getAbsolutePath()));// 是否已经导入
		fileInfo.setImportMarked(false);// 暂时所有book都没有marked
		return fileInfo;
	}

	public boolean hasMarkImport(NativeFileInfo nativeFileInfo) {
		// Set membership relies on NativeFileInfo's equals and hashCode.
		return mOperatedEpubBookSet.contains(nativeFileInfo);
	}

	public void addOperatedBookInfo(NativeFileInfo fileInfo) {
		mOperatedEpubBookSet.add(fileInfo);
	}

	public void removeOperatedBookInfo(NativeFileInfo fileInfo) {
		mOperatedEpubBookSet.remove(fileInfo);
	}

	/**
	 * Each marked file is reported to the listener first. A name with illegal characters adds to
	 * the failure count, and a path already in the database is skipped without being counted.
	 */
	public void submitOperatedBookInfo() {
		DatabaseManager mDatabaseManager = DatabaseManager.getInstance(mContext);
		int failedCount = 0;

		for (NativeFileInfo fileInfo : mOperatedEpubBookSet) {
			mListener.onImportSumbit(fileInfo);

			String bookName = SDCardIO.cutFileEpubChars(fileInfo.getFileName());
			if (StringUtil.isContainIllegalChars(bookName)) {
				failedCount++;
			} else {
				String fileAbsolutePath = fileInfo.getFilePath();
				if (!mDatabaseManager.isBookExistByPath(fileInfo.getFilePath())) {

					BookInfo book = new BookInfo();
					book.setBookName(bookName);// 书名
					book.setBookAuthorName(EBookFileUtil.parseEpubAthorFromEpubFile(fileAbsolutePath, mContext));// 作者名
					book.setBookDirPath(fileAbsolutePath);// 书籍本地存储路径
					book.setBookSourceWebsite("null");
					book.setBookDownloadURL("null");
					book.setBookCoverPath(SDCardIO.getNativeBookCoverImagePath(bookName));// 书籍封面路径
					book.setIsBookOnShelf(true);// 放在书架上
					// The minimum is read again for each insert, so with a minimum of 0 successive
					// books get -1, then -2.
					book.setBookOrder(DatabaseManager.getInstance(mContext).getMinBookOrder() - 1);
					mDatabaseManager.insertBook(book);
				}
			}
		}

		// Relisting updates the hasAlreadyImported flags; the marks are cleared only when a
		// listener is set.
		currentDir.setSubFileList(filterDirAndFile(getCurrentDir()));
		if (mListener != null) {
			mListener.OnSubmitImportBookComplete(currentDir, failedCount);
			mOperatedEpubBookSet.clear();
		}
	}

	public void clear() {
		mOperatedEpubBookSet.clear();
	}
}
