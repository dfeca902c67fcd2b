/*
 * Lists the books from the latest BookSearchManager search and opens a chosen one in FBReader.
 * onCreate posts MSG_START_LOAD_ACTION to its own handler, which starts a thread to fetch the
 * results. That thread stores them in mSearchedBooks and posts MSG_FINISH_LOAD_ACTION. On the main
 * thread, that message attaches the empty view and, only when there are results, the adapter and
 * click listener.
 */
package com.zalratec.laputa.client.ui.library;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.zalratec.areader.R;
import com.zalratec.laputa.client.adapter.lib.LibBookListModeAdapter;
import com.zalratec.laputa.client.epub.FBReader;
import com.zalratec.laputa.client.exception.UncaughtExceptionHandler;
import com.zalratec.laputa.client.ui.DisableCacheUtil;
import com.zalratec.laputa.manager.BookSearchManager;
import com.zalratec.laputa.model.BookInfo;

import java.util.ArrayList;

public class LibSearchResultActivity extends Activity {

    private final String TAG = LibSearchResultActivity.class.getSimpleName();
    private ListView mListView = null;
    private LibBookListModeAdapter mAdapter = null;
    private FrameLayout mListEmptyView = null;
    private final int MSG_START_LOAD_ACTION = 4;
    private final int MSG_FINISH_LOAD_ACTION = 5;
    private ArrayList<BookInfo> mSearchedBooks;
    
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_START_LOAD_ACTION:
                loadBooks();
                break;
            case MSG_FINISH_LOAD_ACTION:
                // The empty view is attached only after loading, so it does not appear while
                // results are still being fetched; when the list is null or empty, no adapter is
                // set and this view is shown.
                mListView.setEmptyView(mListEmptyView);
                if (mSearchedBooks != null && mSearchedBooks.size() > 0) {
                    mAdapter = new LibBookListModeAdapter(
                    		LibSearchResultActivity.this,
                    		mSearchedBooks,
                            false);
                    mListView.setAdapter(mAdapter);
                    mListView.setOnItemClickListener(mOnItemClickListener);
                }
                break;

            default:
                break;
            }
            super.handleMessage(msg);
        }
    };

    @Override
    protected void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        Thread.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandler(this));
        setContentView(R.layout.collection_search_result_activity);
        DisableCacheUtil.disableCache(this.getWindow().getDecorView());

        Bundle bundle = this.getIntent().getExtras();
        initContentView(bundle);

        mHandler.sendEmptyMessage(MSG_START_LOAD_ACTION);
    }
    
    private void initContentView(Bundle bundle) {
        mListView = (ListView) findViewById(R.id.LibraryListView);
        mListEmptyView = (FrameLayout) findViewById(R.id.empty_view);
        // Kept hidden until MSG_FINISH_LOAD_ACTION attaches it as the list's empty view.
        mListEmptyView.setVisibility(View.GONE);
    }
    
    private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The listener is registered only together with mAdapter, so mAdapter is never null
            // here.
            BookInfo bookInfo = (BookInfo) mAdapter.getItem(position);
            startReadActivity(bookInfo);
        }
    };
    
    private void startReadActivity(BookInfo bookInfo) {
        try {
            Intent epubActivity = new Intent(LibSearchResultActivity.this, FBReader.class);
            epubActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            epubActivity.setAction(Intent.ACTION_VIEW);
            // The book's directory path is parsed as the data URI the reader opens.
            epubActivity.setData(Uri.parse(bookInfo.getBookDirPath()));
            // The activity finishes before the launch, so if the reader is missing, the toast
            // appears while this screen is closing.
            finish();
            this.startActivity(epubActivity);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, R.string.toast_epub, Toast.LENGTH_LONG).show();
        }
    }
    
    private void loadBooks() {
        Thread mLoadBooksWithinKeyWordsFromDatabase = new Thread(new Runnable() {
            public void run() {
                // Runs on the loader thread; the handler reads mSearchedBooks only after the
                // message posted next.
                mSearchedBooks = BookSearchManager.getInstance().getSearchResult();
                mHandler.sendEmptyMessage(MSG_FINISH_LOAD_ACTION);
            }
        });
        mLoadBooksWithinKeyWordsFromDatabase.start();
    }
    
}
