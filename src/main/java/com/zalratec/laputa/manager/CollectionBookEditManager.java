/*
 * Collects the EditBookInfo entries the user selects in a static set, then applies them in one
 * batch, either as additions to a target collection or as removals. Callers set the source or
 * target collection name, add or remove entries, and call submitOperatedEditBookInfo with the
 * action type. Submitting does not empty the set; it stays filled until clear is called. Deleting
 * from the "All" collection also removes the book's files on storage, its links in every category
 * and its book table row, while any other name only unlinks the books from that one category.
 */
package com.zalratec.laputa.manager;

import com.zalratec.laputa.database.DatabaseManager;
import com.zalratec.laputa.model.EditBookInfo;
import com.zalratec.laputa.model.NativeCategoryInfo;
import com.zalratec.laputa.util.FileSystemUtil;
import com.zalratec.laputa.util.Log;
import com.zalratec.laputa.util.sdcard.SDCardIO;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.geometerplus.zlibrary.ui.android.library.ZLAndroidApplication;

/*
 * This class is used to operate books to a selected collection.
 * Book can be moved to and added to a selected collection. Primarily, This class is to help with book movement inside collections.
 */
public class CollectionBookEditManager {
	private final String TAG = CollectionBookEditManager.class.getSimpleName();
	private static CollectionBookEditManager sInstance;
	/**
	 * Static, so the selection is shared no matter how the instance is reached; being a HashSet,
	 * entries equal by EditBookInfo's equals and hashCode are kept once.
	 */
	private static Set<EditBookInfo> mOperatedEditBookSet = new HashSet<EditBookInfo>();
	
	public enum SUBMIT_ACTION_TYPE {
		TYPE_MOVE,
		TYPE_DELETE,
	}
	
	private String mFromCollection;
	private String mMoveToCollection;
	
	private CollectionBookEditManager() {
		
	}
	
	public static CollectionBookEditManager getInstance() {
		if( sInstance == null ) {
			sInstance = new CollectionBookEditManager();
		}
		return sInstance;
	}
	
	public void addOperatedEditBookInfo(EditBookInfo editBookInfo) {
		mOperatedEditBookSet.add(editBookInfo);
	}
	
	public void removeOperatedEditBookInfo(EditBookInfo editBookInfo) {
		mOperatedEditBookSet.remove(editBookInfo);
	}
	
	/**
	 * Move reads mMoveToCollection and delete reads mFromCollection, so the matching setter must
	 * run first; a null type does nothing.
	 */
	public void submitOperatedEditBookInfo(SUBMIT_ACTION_TYPE type) {
		if( type == SUBMIT_ACTION_TYPE.TYPE_MOVE) {
			Log.d(TAG, "[Move Action]move to collection: " + mMoveToCollection);
			submitMoveEditBookOperattion(mMoveToCollection);
		}
		else if( type == SUBMIT_ACTION_TYPE.TYPE_DELETE) {
			submitDeleteEditBookOperation(mFromCollection);
		}
	}
	
	private boolean submitMoveEditBookOperattion(String targetCollection) {
		boolean ret = true;
		DatabaseManager dbMgr = ZLAndroidApplication.getDatabaseManager();
		//1.firstly get the category info of target collection
		NativeCategoryInfo category = dbMgr.queryCategoryInfoByCategoryName(targetCollection);
		//2.insert this edit book info into collection
		for( EditBookInfo editBook : mOperatedEditBookSet) {
			dbMgr.insertBookToNativeCateogry(editBook, category);
		}
		return ret;
	}
	
	private boolean submitDeleteEditBookOperation(String collectionName) {
		boolean ret = true;
		Set<EditBookInfo> deleteBookList = mOperatedEditBookSet;
		DatabaseManager dbMgr = ZLAndroidApplication.getDatabaseManager();
		// Calls equals on the name, so mFromCollection must be set before a delete is submitted.
		if( isDeleteFromAllCollection(collectionName)) {
			deleteBooksFromAllCollection(deleteBookList, dbMgr);
		}
		else {
			deleteBooksFromOneCollection(collectionName, deleteBookList, dbMgr);
		}
		
		return ret;
	}
	
	private void deleteBooksFromAllCollection(Set<EditBookInfo> deleteBookList, DatabaseManager dbMgr) {
		//1.delete associated file
		for(EditBookInfo editInfo : deleteBookList) {
			String fileUniqueId = editInfo.getBookName();
			File nativeBookDir = new File(editInfo.getBookDirPath());
			// If the last segment of the book's directory path equals the book name, only the epub
			// file at SDCardIO's path for that name is deleted; otherwise the directory SDCardIO
			// gives for that name is emptied and removed.
			if( fileUniqueId.equals(nativeBookDir.getName())) {
				File bookFile = new File(SDCardIO.getNativeBookEpubFilePath(fileUniqueId));
				if( bookFile != null && bookFile.exists()) {
					bookFile.delete();
				}
			}
			else {
				File dirFile = new File(SDCardIO.getNativeBookDir(fileUniqueId));
				//first clean files in directory, and delete the directory itself.
				FileSystemUtil.cleanDir(dirFile);
				if( dirFile.exists() ) {
					dirFile.delete();
				}
			}
			
			//2. delete from all collection.
			long bookId = editInfo.getId();
			// Categories are queried again for each book, and the book is unlinked from all of
			// them before its row is deleted by storage path.
			ArrayList<NativeCategoryInfo> categoryList = dbMgr.queryAllCategories();
			for(NativeCategoryInfo category : categoryList) {
				dbMgr.deleteBookFromCategory(bookId, category);
			}
			//3.delete from book table
			dbMgr.deleteBookByBookStoragePath(editInfo.getBookDirPath());
		}
	}
	
	private void deleteBooksFromOneCollection(String collectionName, Set<EditBookInfo> deleteBookList, DatabaseManager dbMgr) {
		for(EditBookInfo editInfo : deleteBookList) {
			long bookId = editInfo.getId();
			// The category is looked up by name again on every pass of the loop.
			NativeCategoryInfo category = dbMgr.queryCategoryInfoByCategoryName(collectionName);
			dbMgr.deleteBookFromCategory(bookId, category);
		}
	}
	
	public void setFromCollection(String fromCollectionName) {
		mFromCollection = fromCollectionName;
	}
	
	public void setMoveToCollection(String moveTocollectionName) {
		mMoveToCollection = moveTocollectionName;
	}
	
	private boolean isDeleteFromAllCollection(String fromCollection) {
		// Case-sensitive match on the literal "All".
		return fromCollection.equals("All") ? true : false;
	}
	
	public void clear() {
		mOperatedEditBookSet.clear();
	}
	
	public boolean hasSelectedBooks() {
		return !mOperatedEditBookSet.isEmpty();
	}
}
