/*
 * Lets the user reorder the shelf's books by dragging them, and saves the new order when Back is
 * pressed. onCreate loads the shelf list from the database and binds it to a DraggableListView.
 * Each drop moves one entry in that list and renumbers every book's order from 1. Back first posts
 * a start message that shows a progress dialog. A worker thread then writes each book to the
 * database and posts a finish message, on which the dialog is dismissed and the activity finishes.
 */
package com.zalratec.laputa.client.ui.shelf;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.zalratec.areader.R;
import com.zalratec.laputa.client.adapter.shelf.SortBookListAdapter;
import com.zalratec.laputa.client.exception.UncaughtExceptionHandler;
import com.zalratec.laputa.client.ui.DisableCacheUtil;
import com.zalratec.laputa.client.view.DraggableListView;
import com.zalratec.laputa.database.DatabaseManager;
import com.zalratec.laputa.model.BookInfo;

import java.util.ArrayList;

/**
 * 书本重新排序
 * */
public class BookSortActivity extends ListActivity {

	private final String TAG = BookSortActivity.class.getSimpleName();

	private FrameLayout mEmptyBookView;

	private DatabaseManager mDatabaseManager;

	private ArrayList<BookInfo> mBookList;
	
	private DraggableListView mBookListView;

	private SortBookListAdapter mSortBookListAdapter;

	
	/**
	 * Runs on the thread started by doSaveAction; it writes every book in mBookList, carrying the
	 * bookOrder values set by dropItem, and then signals the main thread.
	 */
	private Runnable mSaveRunnable = new Runnable() {

		@Override
		public void run() {
			if (mDatabaseManager == null) {
				mDatabaseManager = DatabaseManager.getInstance(BookSortActivity.this);
			}
			// 将当前书本顺序写入数据库
			for (BookInfo book : mBookList) {
				mDatabaseManager.updateBook(book);
			}

			// 发送消息
			mHandler.sendEmptyMessage(MSG_FINISH_SAVING);

		}

	};

	private ProgressDialog mProgressDialog = null;
	
	// 开始保存
	private final int MSG_START_SAVING = 1;
	
	// 完成保存
	private final int MSG_FINISH_SAVING = 2;
	
	/**
	 * The handler is created on the main thread, so handleMessage runs there even when the saving
	 * thread sends the message; the dialog and finish() are therefore only ever touched from the
	 * UI thread.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_START_SAVING:
				// 显示进度条对话框，提示用户等待
				mProgressDialog = ProgressDialog.show(BookSortActivity.this,
						null, getString(R.string.saving), true, false);
				break;

			case MSG_FINISH_SAVING:
				// 关闭进度条对话框
				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
				finish();
				break;

			default:
				break;
			}
			super.handleMessage(msg);
		}

	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        Thread.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandler(this));
		
		setContentView(R.layout.sort_book);
		DisableCacheUtil.disableCache(getWindow().getDecorView());
		
		if (mDatabaseManager == null) {
			mDatabaseManager = DatabaseManager.getInstance(this);
		}

		// 从Shelf表查询所有书本信息
		mBookList = mDatabaseManager.queryAllBookOnShlef();
		
		initContentView();
		
	}

	private void initContentView() {
		
		mEmptyBookView = (FrameLayout) this.findViewById(R.id.sortBookEmptyImageView);
		mEmptyBookView.setVisibility(View.GONE);
		
		mBookListView = (DraggableListView) this.getListView();
		// A drag starts only from the row's child view with id icon.
		mBookListView.setDragViewId(R.id.icon);
		
		
		mBookListView.setDropListener(new DraggableListView.DropListener() {
            public void drop(int from, int to) {
            	dropItem(from, to);
            }
        });
		
		mBookListView.setRemoveListener(new DraggableListView.RemoveListener() {
            public void remove(int which) {
            }
    	});
		
		// Removal is turned off, so rows can only be moved.
		mBookListView.setRemoveMode(DraggableListView.RemoveMode.NONE);
		
		// An empty shelf shows the placeholder frame and hides the list.
		if (mBookList.size() == 0) {
			mEmptyBookView.setVisibility(View.VISIBLE);
			mBookListView.setVisibility(View.GONE);
		} else {
			mEmptyBookView.setVisibility(View.GONE);
			mBookListView.setVisibility(View.VISIBLE);
		}
		
		mSortBookListAdapter = new SortBookListAdapter(this, mBookList);
		
		mBookListView.setAdapter(mSortBookListAdapter);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean back;
		switch(keyCode){
		case KeyEvent.KEYCODE_SEARCH:
			// The search key is consumed and does nothing.
			back = true;
			break;
		case KeyEvent.KEYCODE_BACK:
			// Back is consumed here instead of closing the screen directly; the activity finishes
			// later, when the finish message arrives.
			synchronized(event){
				doSaveAction();
			}
			back = true;
			break;
		default:
			back = super.onKeyDown(keyCode, event);
		}
		return back;
	}

	private void doSaveAction(){
		// The start message is queued before the thread starts, so it is always handled before the
		// finish message and the dialog exists by the time it is dismissed.
		mHandler.sendEmptyMessage(MSG_START_SAVING);
		// 开线程
		new Thread(mSaveRunnable).start();
	}
    
    void dropItem( int fromPosition, int toPosition ) 
    {
    	// Both positions are clamped into the list's range; with 5 books, a drop from 2 to 7
    	// becomes a move from index 2 to index 4.
    	if(fromPosition < 0){
    		fromPosition = 0;
    	}else if(fromPosition >= mBookList.size()){
    		fromPosition = mBookList.size() - 1;
    	}
    	if(toPosition < 0){
    		toPosition = 0;
    	}else if(toPosition >= mBookList.size()){
    		toPosition = mBookList.size() -1;
    	}
    	// The item is removed and then inserted at the target; for A,B,C,D moving 0 to 2, removal
    	// gives B,C,D and insertion gives B,C,A,D.
    	BookInfo tmp = mBookList.remove( fromPosition );
        mBookList.add(toPosition, tmp);
        mSortBookListAdapter.notifyDataSetChanged();
        
        //反向同步BookList数组中的bookOrder属性
        for(int i=0; i<mBookList.size(); i++){
        	BookInfo book = mBookList.get(i);
        	book.setBookOrder(i+1);
        }
    }

	/**
	 * Clamps the index in the same way as dropItem and then asks the adapter to refresh its data.
	 */
	void removeItem(int which){
    	if(which < 0){
    		which = 0;
    	}else if(which >= mBookList.size()){
    		which = mBookList.size() - 1;
    	}
    	mBookList.remove(which);
    	mSortBookListAdapter.refreshData();
	}
}
