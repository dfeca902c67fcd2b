package com.zalratec.laputa.client.ui.library;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.zalratec.areader.R;
import com.zalratec.laputa.client.adapter.lib.LibBookEditAdapter;
import com.zalratec.laputa.client.exception.UncaughtExceptionHandler;
import com.zalratec.laputa.client.ui.DisableCacheUtil;
import com.zalratec.laputa.database.DatabaseManager;
import com.zalratec.laputa.manager.CollectionBookEditManager;
import com.zalratec.laputa.manager.CollectionBookEditManager.SUBMIT_ACTION_TYPE;
import com.zalratec.laputa.manager.ConfigManager;
import com.zalratec.laputa.model.BookInfo;
import com.zalratec.laputa.model.EditBookInfo;

import java.util.ArrayList;

/**
 * Edits the books of one collection. Extras: KEY_ACTION_TYPE (ACTION_SHOW_BOOKS_RECENT_READ lists
 * the recently read books, anything else the collection's books) and KEY_SELECT_CATEGORY_NAME.
 * Tapping a row marks it; the marked books can be moved (added) to a collection picked in
 * LibCategoryActivity, or deleted from this collection, which for "All" also deletes their files.
 * The marks live in CollectionBookEditManager and are cleared when this screen closes.
 */
public class LibBookEditActivity extends Activity implements View.OnClickListener,
		AdapterView.OnItemClickListener {
	private static final int REQUEST_CODE_MOVE_TO_COLLECTION = 6;

	private String mCollectionName;
	private LibBookEditAdapter mAdapter;
	private CheckBox mSelectAllCheckBox;
	private View mMoveButton;
	private View mDeleteButton;
	private final CollectionBookEditManager mEditManager = CollectionBookEditManager.getInstance();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Thread.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandler(this));
		setContentView(R.layout.collection_edit_activity);
		DisableCacheUtil.disableCache(getWindow().getDecorView());

		Bundle bundle = getIntent().getExtras();
		mCollectionName = bundle.getString(LibCategoryActivity.KEY_SELECT_CATEGORY_NAME);
		ArrayList<EditBookInfo> books;
		DatabaseManager db = DatabaseManager.getInstance(this);
		if (bundle.getInt(LibCategoryActivity.KEY_ACTION_TYPE) == LibCategoryActivity.ACTION_SHOW_BOOKS_RECENT_READ) {
			books = new ArrayList<EditBookInfo>();
			for (BookInfo book : db.queryBooksOrderByLatestTime()) {
				books.add(new EditBookInfo(book));
			}
		} else {
			books = db.queryEditBooksByCategoryNameWithIdAsc(mCollectionName);
		}
		mEditManager.clear();

		((TextView) findViewById(R.id.TopTitleTextView)).setText(mCollectionName);
		View selectAll = findViewById(R.id.SelectAllLinearLayout);
		selectAll.setOnClickListener(this);
		mSelectAllCheckBox = (CheckBox) findViewById(R.id.CheckBoxSelectAll);
		mMoveButton = findViewById(R.id.EditMoveButton);
		mMoveButton.setOnClickListener(this);
		mDeleteButton = findViewById(R.id.EditDeleteButton);
		mDeleteButton.setOnClickListener(this);
		findViewById(R.id.EditCancelButton).setOnClickListener(this);

		ListView listView = (ListView) findViewById(R.id.LibraryListView);
		listView.setEmptyView(findViewById(R.id.TextViewNoBooks));
		mAdapter = new LibBookEditAdapter(this, books, true);
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(this);
		mAdapter.sortAlphabetically(ConfigManager.getInstance().getLastSortBookMode());
		refreshButtons();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		setMarked(mAdapter.getItem(position), !mAdapter.getItem(position).isEditMarked());
		mAdapter.notifyDataSetChanged();
		refreshButtons();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.SelectAllLinearLayout:
			boolean mark = !mSelectAllCheckBox.isChecked();
			for (int i = 0; i < mAdapter.getCount(); i++) {
				setMarked(mAdapter.getItem(i), mark);
			}
			mAdapter.notifyDataSetChanged();
			refreshButtons();
			break;
		case R.id.EditMoveButton:
			Intent intent = new Intent(this, LibCategoryActivity.class);
			intent.putExtra(LibCategoryActivity.KEY_SELECT_CATEGORY_NAME, mCollectionName);
			intent.putExtra(LibCategoryActivity.KEY_COME_FROM_TYPE, LibCategoryActivity.TYPE_COME_FROM_EDIT);
			startActivityForResult(intent, REQUEST_CODE_MOVE_TO_COLLECTION);
			break;
		case R.id.EditDeleteButton:
			new AlertDialog.Builder(this).setMessage(R.string.msg_delete_books)
					.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							deleteMarkedBooks();
						}
					}).setNegativeButton(R.string.cancel, null).show();
			break;
		case R.id.EditCancelButton:
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_CODE_MOVE_TO_COLLECTION && resultCode == RESULT_OK && data != null) {
			mEditManager.setMoveToCollection(data.getStringExtra(LibCategoryActivity.KEY_SELECT_CATEGORY_NAME));
			mEditManager.submitOperatedEditBookInfo(SUBMIT_ACTION_TYPE.TYPE_MOVE);
			for (int i = 0; i < mAdapter.getCount(); i++) {
				mAdapter.getItem(i).setEditMarked(false);
			}
			mEditManager.clear();
			mAdapter.notifyDataSetChanged();
			refreshButtons();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy() {
		mEditManager.clear();
		super.onDestroy();
	}

	private void deleteMarkedBooks() {
		mEditManager.setFromCollection(mCollectionName);
		mEditManager.submitOperatedEditBookInfo(SUBMIT_ACTION_TYPE.TYPE_DELETE);
		for (int i = mAdapter.getCount() - 1; i >= 0; i--) {
			EditBookInfo book = mAdapter.getItem(i);
			if (book.isEditMarked()) {
				mAdapter.removeFromShelf(book);
			}
		}
		mEditManager.clear();
		mAdapter.notifyDataSetChanged();
		refreshButtons();
	}

	private void setMarked(EditBookInfo book, boolean mark) {
		book.setEditMarked(mark);
		if (mark) {
			mEditManager.addOperatedEditBookInfo(book);
		} else {
			mEditManager.removeOperatedEditBookInfo(book);
		}
	}

	/** Move and delete need a marked book; the select-all box is ticked when all are marked. */
	private void refreshButtons() {
		boolean allMarked = mAdapter.getCount() > 0;
		for (int i = 0; i < mAdapter.getCount() && allMarked; i++) {
			allMarked = mAdapter.getItem(i).isEditMarked();
		}
		mSelectAllCheckBox.setChecked(allMarked);
		mMoveButton.setEnabled(mEditManager.hasSelectedBooks());
		mDeleteButton.setEnabled(mEditManager.hasSelectedBooks());
	}
}
