/*
 * Shows, for the book open in the shared reader, either its table of contents or its bookmarks and
 * notes, picked by the SHOW_WHAT extra. A tap jumps the reader to the chosen place and closes this
 * screen. onCreate reads the extras, then builds the views, then fills the lists, then colours
 * them; later steps need the views and the colour profile set by earlier ones. Bookmarks are split
 * into two lists, without note and with note. These lists are shared by the adapters and the
 * edit-dialog handlers, and they are refilled by refreshBookmarkList before each adapter rebuild.
 * Reader state is reached through ZLApplication.Instance() cast to the reader class.
 */
package com.zalratec.laputa.client.epub;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalratec.areader.R;
import com.zalratec.laputa.client.epub.util.Calculagraph;
import com.zalratec.laputa.client.epub.util.TabController;
import com.zalratec.laputa.client.exception.UncaughtExceptionHandler;
import com.zalratec.laputa.client.ui.DisableCacheUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.geometerplus.fbreader.bookmodel.TOCTree;
import org.geometerplus.fbreader.fbreader.ColorProfile;
import org.geometerplus.fbreader.library.Book;
import org.geometerplus.fbreader.library.Bookmark;
import org.geometerplus.zlibrary.core.application.ZLApplication;
import org.geometerplus.zlibrary.core.options.ZLStringOption;
import org.geometerplus.zlibrary.core.tree.ZLTree;
import org.geometerplus.zlibrary.core.util.ZLColor;
import org.geometerplus.zlibrary.text.view.ZLTextView;

public class ShowChapterInfoActivity extends Activity{
	private static String TAG = ShowChapterInfoActivity.class.getSimpleName();
	/**
	 * Intent extra keys: SHOW_WHAT holds a byte that must be SHOW_CHAPTER or SHOW_BOOK_MARK, and
	 * KEY_EXTRA_CHAPTER_INDEX holds the position used to mark the current table-of-contents entry.
	 */
	public static final String SHOW_WHAT = "showWhat";
	public static final byte SHOW_CHAPTER = 0;
	public static final byte SHOW_BOOK_MARK = 1;
	public static final String KEY_EXTRA_CHAPTER_INDEX = "keyChapterIndex";
	
	private ListView mListView;
	private ListView mListAnnotation;
	private TextView mEmptyView;
	private TextView mEmptyView2;
	private TextView mTitleView;
	private TextView mTitleAnnotation;
	private View mMainPanel;
	private FrameLayout mAnonotationContainer;
	private byte mShowWhat;
	/**
	 * Bookmarks of the open book with no note, shown in the main list in bookmark mode; the
	 * note-bearing ones go to myNotedBookList for the second list.
	 */
	private final List<Bookmark> mThisBookBookmarks = new ArrayList<Bookmark>();
	private final List<Bookmark> myNotedBookList = new ArrayList<Bookmark>();
	/**
	 * Read once in onCreate into mCurrentProfile, which every adapter and switchReadMode use to
	 * pick text and background colours.
	 */
	final ZLStringOption ColorProfileOption =
	new ZLStringOption("Options", "ColorProfile", "defaultLight");
	/**
	 * Compared against TOC ParagraphIndex values in initTOCTreeAdapterInfo; with -1 no entry
	 * qualifies and no row gets the current marker.
	 */
	private int mCurrentChapterIndex = -1;//读者当前阅读到的章节索引
	private Calculagraph mCalculagraph;//计时器
	private String mCurrentProfile;
	
	/**
	 * Registered on the notes list but adds no menu items, so long-pressing a note shows nothing.
	 */
	private final View.OnCreateContextMenuListener mCreateAnnotationContextMenuListener = new View.OnCreateContextMenuListener() {
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		}
	};
	/**
	 * Row position of the last long-pressed item, set by mCreateContextMenuListener and read again
	 * by onContextItemSelected.
	 */
	private int mSelectedIndex = -1;
	/**
	 * In bookmark mode a long press opens a full-screen dialog to edit, delete or keep the
	 * bookmark at that row; in chapter mode it does nothing.
	 */
	private final View.OnCreateContextMenuListener mCreateContextMenuListener = new View.OnCreateContextMenuListener() {
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
			mSelectedIndex = info.position;
			if (mShowWhat == SHOW_CHAPTER) {
			} else if (mShowWhat == SHOW_BOOK_MARK) {

				// The main list shows mThisBookBookmarks in bookmark mode, so the row position
				// indexes that list directly.
				final Bookmark bookmark = mThisBookBookmarks.get(mSelectedIndex);
				View editBookMarkLayout =  LayoutInflater.from(ShowChapterInfoActivity.this).inflate(R.layout.edit_bookmark_dialog, null);
				final EditText bookMarkEdit = (EditText) editBookMarkLayout.findViewById(R.id.bookMarkEditText);
				bookMarkEdit.setText(bookmark.getText());
				Button confirm = (Button) editBookMarkLayout.findViewById(R.id.bookMarkConfirmButton);
				Button delete = (Button) editBookMarkLayout.findViewById(R.id.bookMarkDeleteButton);
				Button cancel = (Button) editBookMarkLayout.findViewById(R.id.bookMarkCancelButton);
				// Kept in a field so each button can dismiss it; each long press replaces it with
				// a new dialog.
				editBookMarkDialog = new Dialog(ShowChapterInfoActivity.this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
				editBookMarkDialog.setContentView(editBookMarkLayout);
				editBookMarkDialog.setCancelable(true);
				confirm.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Saves the edited text, then rebuilds the list from fresh data so the row
						// shows the new text.
						bookmark.setText(bookMarkEdit.getText().toString());
						bookmark.save();
						refreshBookmarkList();
						BookmarksAdapter bookmarksAdapter = new BookmarksAdapter(ShowChapterInfoActivity.this, mThisBookBookmarks, false);
						mListView.setAdapter(bookmarksAdapter);
						
						Toast.makeText(ShowChapterInfoActivity.this, R.string.modify_bookmark_success, Toast.LENGTH_LONG).show();
						if (editBookMarkDialog != null) {
							editBookMarkDialog.dismiss();
						}
					}
				});
				delete.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						bookmark.delete();
						// Tells the reader's current text view that bookmarks changed, so the
						// deleted mark no longer shows on the page.
						ZLTextView view = (ZLTextView)ZLApplication.Instance().getCurrentView();
						view.notifyBookmarkChanged();
						refreshBookmarkList();
						BookmarksAdapter bookmarksAdapter = new BookmarksAdapter(ShowChapterInfoActivity.this, mThisBookBookmarks, false);
						mListView.setAdapter(bookmarksAdapter);
						
						Toast.makeText(ShowChapterInfoActivity.this, R.string.delete_bookmark_success, Toast.LENGTH_LONG).show();
						if (editBookMarkDialog != null) {
							editBookMarkDialog.dismiss();
						}
					}
				});
				cancel.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {

						if (editBookMarkDialog != null) {
							editBookMarkDialog.dismiss();
						}
					}
				});
				
				editBookMarkDialog.show();
			}
		}
		
	};
	
	private ZLTree<?> mySelectedItem;
	
	private static final int MSG_INIT_TAB = 0;
	/**
	 * On MSG_INIT_TAB, selects the first tab of mTabController.
	 */
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
			case  MSG_INIT_TAB:
				mTabController.setSelectedIndex(0);
				break;
			}
			super.handleMessage(msg);
		}
	};
	/**
	 * Shared by both lists; in bookmark mode both lists hold BookmarksAdapter, so the cast matches
	 * whichever list was tapped.
	 */
	private final AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {

		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			//启动阅读页面
			if (mShowWhat == SHOW_CHAPTER) {
				TOCAdapter ap = (TOCAdapter) parent.getAdapter();
				TOCTree tree = (TOCTree) ap.getItem(position);
				openBookText(tree);
			} else if (mShowWhat == SHOW_BOOK_MARK) {
				BookmarksAdapter bookMarkAp = (BookmarksAdapter) parent.getAdapter();
				Bookmark bookmark = (Bookmark) bookMarkAp.getItem(position);
				gotoBookmark(bookmark);
			}
			
		}
	};
	
	/**
	 * Turns a tab switch into setCurrentMode, so tab 0 shows contents and tab 1 bookmarks.
	 */
	private final TabController.OnTabChangeListener mOnTabChangeListener = new TabController.OnTabChangeListener() {
		
		public void onSelectedTabIndexChanged(int newIndex, int prevIndex) {
			setCurrentMode(newIndex);
		}
	};
	private int mCurrentIndex = 0;
	private TabController mTabController;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Installed as the default handler, so it catches uncaught exceptions on any thread that
		// has no handler of its own.
		Thread.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandler(this));
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		// Copies the reader's brightness and orientation so this screen matches the reading page;
		// both are skipped when no reader instance exists.
		if (FBReader.Instance != null) {
			float bright = FBReader.Instance.getBrightNess();
			lp.screenBrightness = bright;
		}
		
		//设置朝向
		if (FBReader.Instance != null) {
			int orientation = FBReader.Instance.getRequestedOrientation();
			this.setRequestedOrientation(orientation);
		}
		
		getWindow().setAttributes(lp);
		
		setContentView(R.layout.show_chapter_info);
		/**
		 * disable cache
		 */
		DisableCacheUtil.disableCache(getWindow().getDecorView());
		// Must be set before initData, because the adapter constructors read mCurrentProfile.
		mCurrentProfile = ColorProfileOption.getValue();
			
		Bundle bundle = getIntent().getExtras();
		// finish() only schedules closing; the lines below still run, with mShowWhat left at 0,
		// which is SHOW_CHAPTER.
		if (bundle == null) {
			finish();
		} else {
			mShowWhat = bundle.getByte(SHOW_WHAT);
			// Bundle.getInt gives 0 when the key is absent.
			mCurrentChapterIndex = bundle.getInt(KEY_EXTRA_CHAPTER_INDEX);
		}
		
		// Views must exist before initData fills them and before switchReadMode colours them.
		initLayout(mShowWhat);
		initData();
		switchReadMode(mCurrentProfile);
	}
	
	

	private void initLayout(byte showWhat) {
		mMainPanel = findViewById(R.id.main_panel);
		mTitleView = (TextView) findViewById(R.id.title);
		
		mListView = (ListView) findViewById(R.id.info_list);
		mEmptyView = (TextView) findViewById(R.id.empty_view);
		mListView.setOnItemClickListener(mOnItemClickListener);
		
		mListView.setOnCreateContextMenuListener(mCreateContextMenuListener);
		
		mTitleAnnotation = (TextView) findViewById(R.id.title_2);
		mListAnnotation = (ListView) findViewById(R.id.info_list_2);
		mEmptyView2 = (TextView) findViewById(R.id.empty_view_2);
		findViewById(R.id.head_view_2);
		findViewById(R.id.ViewDivider_2);
		findViewById(R.id.list_container_2);
		View anotationContainer = findViewById(R.id.annotation_container);
		// The second (notes) panel is only meaningful for bookmarks, so contents mode hides it and
		// titles the page accordingly.
		if (showWhat == SHOW_CHAPTER) {
			anotationContainer.setVisibility(View.GONE);
			mTitleView.setText(R.string.title_contents);
		}
		
		mListAnnotation.setEmptyView(mEmptyView2);
		mListAnnotation.setOnItemClickListener(mOnItemClickListener);
		mListAnnotation.setOnCreateContextMenuListener(mCreateAnnotationContextMenuListener);
	}
	Dialog editBookMarkDialog;
	
	/**
	 * Acts only on items of GROUP_ID_BOOKMARK, using the row remembered in mSelectedIndex; a
	 * delete rebuilds the list from refreshed data.
	 */
	public boolean onContextItemSelected(MenuItem item) {
		if (item.getGroupId() != GROUP_ID_BOOKMARK) {
			return super.onContextItemSelected(item);
		}
		final Bookmark bookmark = ((BookmarksAdapter) mListView.getAdapter()).getItem(mSelectedIndex);
		switch (item.getItemId()) {
		case ITEM_ID_DELETE_BOOKMARK:
			bookmark.delete();
			refreshBookmarkList();
			BookmarksAdapter bookmarksAdapter = new BookmarksAdapter(this, mThisBookBookmarks, false);
			mListView.setAdapter(bookmarksAdapter);
			break;
		}
		return super.onContextItemSelected(item);
	}
	
	/**
	 * Loads all bookmarks, sorts them with ByTimeComparator, and keeps only those whose book id
	 * matches the open book, splitting them by hasNote. When the reader has no model, both lists
	 * end up empty.
	 */
	private void refreshBookmarkList() {
		//refresh the bookmarks
		List<Bookmark> allBooksBookmarks = Bookmark.bookmarks();
		Collections.sort(allBooksBookmarks, new Bookmark.ByTimeComparator());
		
		org.geometerplus.fbreader.fbreader.FBReader fbreader = (org.geometerplus.fbreader.fbreader.FBReader)ZLApplication.Instance();
		mThisBookBookmarks.clear();
		myNotedBookList.clear();
		if(fbreader.Model != null) {
			long bookId = fbreader.Model.Book.getId();
			for (Bookmark bookmark : allBooksBookmarks) {
				if (bookmark.getBookId() == bookId && !bookmark.hasNote()) {
					mThisBookBookmarks.add(bookmark);
				} else if (bookmark.getBookId() == bookId && bookmark.hasNote()) {
					myNotedBookList.add(bookmark);
				} 
			}
		}
	}
	
	/**
	 * In bookmark mode, fills the main list with plain bookmarks and the second list with noted
	 * ones. In chapter mode, shows the book title and a TOC adapter. Any other mode byte closes
	 * the screen.
	 */
	private void initData() {
		refreshBookmarkList();
		
		org.geometerplus.fbreader.fbreader.FBReader fbreader = (org.geometerplus.fbreader.fbreader.FBReader)ZLApplication.Instance();
		if (mShowWhat == SHOW_BOOK_MARK) {
			BookmarksAdapter bookmarksAdapter = new BookmarksAdapter(this, mThisBookBookmarks, false);
			mEmptyView.setText(R.string.no_bookmarks);
			mListView.setAdapter(bookmarksAdapter);
			mListView.setEmptyView(mEmptyView);
			
			// Notes get the note layout by passing true, which makes BookmarksAdapter use the note
			// item view.
			BookmarksAdapter annoAdapter = new BookmarksAdapter(this, myNotedBookList, true);
			mEmptyView.setText(R.string.no_bookmarks);
			mListAnnotation.setAdapter(annoAdapter);
			
			mEmptyView2.setText(R.string.no_annotation);
			mListAnnotation.setEmptyView(mEmptyView2);
		} else if (mShowWhat == SHOW_CHAPTER) {
			if (fbreader.Model != null)
				mTitleView.setText(fbreader.Model.Book.getTitle());
			TOCTree current = null;
			if (fbreader.Model != null) {
				current = fbreader.Model.TOCTree;
			}
			// Without a TOC tree the list gets no adapter and stays empty.
			if (current != null) {
				initTOCTreeAdapterInfo(current, mCurrentChapterIndex);
				TOCAdapter mAdapter = new TOCAdapter(this, current, mCurrentChapterIndex);
				mListView.setAdapter(mAdapter);
			}
		} else {
			finish();
		}
		
	}
	
	/**
	 * Walks the tree's nodes in iteration order, skipping those without a reference, and keeps the
	 * last one whose ParagraphIndex is not above chapterIndex. For example, with references 0, 5
	 * and 12 and chapterIndex 7, it selects the 5 entry and stops at 12. If none qualifies,
	 * mySelectedItem becomes null.
	 */
	private void initTOCTreeAdapterInfo(TOCTree current, int chapterIndex) {
		TOCTree selectedItem = null;
		TOCTree.Reference reference;
		for (TOCTree child : current) {
			reference = child.getReference();
			if (reference == null) {
				continue;
			} else {
				if (reference.ParagraphIndex > chapterIndex) {
					break;
				}
				selectedItem = child;
			}
		}
		mySelectedItem = selectedItem;
	}

	private static final int GROUP_ID_BOOKMARK = 0;
	private static final int ITEM_ID_DELETE_BOOKMARK = 0;
	private static final int INDEX_BOOKMARK = 1;
	private static final int INDEX_CONTENTS = 0;
	
	/**
	 * Flattens the TOC tree into list rows: a node's children are shown only when the node is in
	 * myOpenItems, and the root itself is never a row.
	 */
	class TOCAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
		private final HashSet<ZLTree<?>> myOpenItems = new HashSet<ZLTree<?>>();
		private ZLTree<?> myTree;
		/**
		 * Lazy cache of nodes by their preorder index minus one; the root is excluded, hence
		 * getSize() - 1 slots.
		 */
		private ZLTree<?>[] myItems;
		private final LayoutInflater mInflater;
		private final int LEVEL_TAB_LEFT_VALUE = 20;
		final ColorProfile colorProfile;
		private final ZLColor textcolor;
		private final int colorValue;
		
		public TOCAdapter(Context ctx, ZLTree<?> tree, int currentChapterIndex) {
			myTree = tree;
			myItems = new ZLTree<?>[tree.getSize() - 1];
			// Opening the root makes its children the top-level rows.
			myOpenItems.add(tree);
			mInflater = LayoutInflater.from(ctx);
			colorProfile = ColorProfile.get(mCurrentProfile);
			textcolor = colorProfile.RegularTextOption.getValue();
			colorValue = Color.rgb(textcolor.Red, textcolor.Green, textcolor.Blue);
			expandAllTOC((TOCTree) tree);
			notifyDataSetChanged();
		}

		/**
		 * Maps a visible row position (root at 0) to the node's index in the full preorder, where
		 * closed subtrees still count their whole size. For example, root with A (children A1, A2)
		 * and B, all open: position 4 skips A's 3 visible rows and returns 0 + shift 4, which is
		 * B.
		 */
		private final int indexByPosition(int position, ZLTree<?> tree) {
			if (position == 0) {
				return 0;
			}
			--position;
			int shift = 1;
			for (ZLTree<?> subtree : tree.subTrees()) {
				int count = getCount(subtree);
				if (count > position) {
					return indexByPosition(position, subtree) + shift;
				}
				position -= count;
				shift += subtree.getSize();
			}
			// Reached only when position is past the last visible row.
			throw new RuntimeException("That's impossible!!!");
		}
		
		// Opens the root, its children with subtrees and their children
		private boolean expandAllTOC(TOCTree node) {
			if (node.hasChildren()) {
				if (!isOpen(node)) {
					myOpenItems.add(node);
				}
				for (TOCTree child : node.subTrees()) {
					if (child.hasChildren()) {
						if (!isOpen(child)) {
							myOpenItems.add(child);
						}
						for (TOCTree childNode : child.subTrees()) {
							if (!isOpen(childNode)) {
								myOpenItems.add(childNode);
							}
						}
					}
				}
				return true;
			}
			return true;
		}
		
		public final boolean isOpen(ZLTree<?> tree) {
			return myOpenItems.contains(tree);
		}

		/**
		 * Counts the node plus the visible rows beneath it, recursing only into open nodes.
		 */
		private int getCount(ZLTree<?> tree) {
			int count = 1;
			if (isOpen(tree)) {
				for (ZLTree<?> subtree : tree.subTrees()) {
					count += getCount(subtree);
				}
			}
			return count;
		}

		@Override
		public int getCount() {
			// The root is counted by getCount(tree) but not shown, so it is subtracted.
			int num = getCount(myTree) - 1;
			return num;
		}

		@Override
		public ZLTree<?> getItem(int position) {
			// Shifts by one to skip the root row, then by one again to index myItems;
			// getTreeByParagraphNumber takes the full preorder index.
			int i = indexByPosition(position + 1, myTree) - 1;
			ZLTree<?> item = myItems[i];
			if (item == null) {
				item = myTree.getTreeByParagraphNumber(i + 1);
				myItems[i] = item;
			}
			return item;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = null;
			if (convertView != null) {
				view = convertView;
			} else {
				view = LayoutInflater.from(parent.getContext()).inflate(R.layout.chapter_item, parent, false);
			}
			TOCTree tree = (TOCTree) getItem(position);
			final TextView title = (TextView) view.findViewById(R.id.chapter_item_text);
			final ImageView currentImage = (ImageView) view.findViewById(R.id.currentContentImageView);
			// Compared by identity with the node picked in initTOCTreeAdapterInfo, so only that
			// exact entry shows the marker.
			if (tree == mySelectedItem) {//此目录是否为当前的目录
				currentImage.setVisibility(View.VISIBLE);
			} else {
				currentImage.setVisibility(View.INVISIBLE);
			}
			title.setTextColor(colorValue);
			title.setText(tree.getText());
			int tot_left = 0;
			// Indents by level: level 1 gets 0 px and level 3 gets 40 px.
			if (tree.Level > 0) {
				tot_left = (tree.Level - 1) * LEVEL_TAB_LEFT_VALUE;
			}
			view.setPadding(tot_left, 0, 0, 0);//1st -> left, 3rd -> right
			return view;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			runTreeItem(getItem(position));
		}
		
		/**
		 * Does nothing for entries without a reference; otherwise closes this screen and moves the
		 * reader to the start of that paragraph.
		 */
		void openBookText(TOCTree tree) {
			TOCTree.Reference reference = tree.getReference();
			if (reference != null) {
				finish();
				org.geometerplus.fbreader.fbreader.FBReader fbreader = (org.geometerplus.fbreader.fbreader.FBReader)ZLApplication.Instance();
				fbreader.BookTextView.gotoPosition(reference.ParagraphIndex, 0, 0);
				fbreader.showBookTextView();
			}
		}
		
		/**
		 * Returns false for a leaf without moving; a node with children is opened in the text.
		 */
		protected boolean runTreeItem(ZLTree<?> tree) {
			boolean result = true;
			if(!tree.hasChildren()) {
				result = false;
			} else {
				openBookText((TOCTree) tree);
			}
			return result;
		}
	}
	
	/**
	 * Renders one of the bookmark lists with the profile's text colour; hasNote picks the note
	 * layout.
	 */
	class BookmarksAdapter extends BaseAdapter{
		private final List<Bookmark> mBookmarks;
		private final LayoutInflater mInflater;
		/**
		 * Formats times such as 03/07/2024 14:05 style month/day/year with 24-hour clock.
		 */
		private final SimpleDateFormat mDateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm");
		private final ColorProfile colorProfile;
		private final ZLColor textcolor;
		private final int colorValue;
		private boolean mHasNote = false;
		private boolean mIsNightTheme = false;
		
		public BookmarksAdapter(Context context, List<Bookmark> bookmarks, boolean hasNote) {
			// Holds the list it is given, so refreshBookmarkList clearing that list affects this
			// adapter too.
			mBookmarks = bookmarks;
			mInflater = LayoutInflater.from(context);
			colorProfile = ColorProfile.get(mCurrentProfile);
			textcolor = colorProfile.RegularTextOption.getValue();
			colorValue = Color.rgb(textcolor.Red, textcolor.Green, textcolor.Blue);
			mHasNote = hasNote;
			// Compared by reference with the profile that ColorProfile.get returns for
			// "defaultDark".
			mIsNightTheme = colorProfile == ColorProfile.get("defaultDark");
		}
		@Override
		public int getCount() {
			return mBookmarks.size();
		}

		@Override
		public Bookmark getItem(int position) {
			return mBookmarks.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		private class ViewHolder{
			TextView indexText;
			TextView bookmarkText;
			TextView bookTitle;
			TextView createTime;
			TextView note;
			ImageView noteIcon;
		}
		/**
		 * Note layouts also bind note and noteIcon; plain layouts leave them null, so bindView
		 * must only touch them when isHasNote matches.
		 */
		private View newView(boolean isHasNote) {
			ViewHolder holder = new ViewHolder();
			View view = null;
			if (isHasNote ) {
				view = mInflater.inflate(R.layout.book_note_item, null);
				holder.note = (TextView)view.findViewById(R.id.txt_note);
				holder.noteIcon = (ImageView)view.findViewById(R.id.note_icon);
			} else {
				view = mInflater.inflate(R.layout.bookmark_item, null);
			}
			holder.bookmarkText = (TextView)view.findViewById(R.id.bookmark_text);
			holder.bookTitle = (TextView)view.findViewById(R.id.book_title);
			holder.createTime = (TextView)view.findViewById(R.id.create_time);
			holder.indexText = (TextView)view.findViewById(R.id.item_index);
			view.setTag(holder);
			return view;
		}
		
		/**
		 * Fills a view made by newView; recycled views keep their holder in the tag.
		 */
		private void bindView(Bookmark bookmark, boolean isHasNote, int position, View view, ViewGroup parent) {
			ViewHolder holder = null;
			if (view != null) {
				holder = (ViewHolder) view.getTag();
				// Rows are numbered from 1, so position 0 shows "1.".
				holder.indexText.setText((position+1) + ".");
				holder.bookmarkText.setText(bookmark.getText());
				holder.bookTitle.setText(bookmark.getBookTitle());
				holder.createTime.setText(mDateFormat.format(bookmark.getTime(0)));
				holder.indexText.setTextColor(colorValue);
				holder.bookmarkText.setTextColor(colorValue);
				holder.bookTitle.setTextColor(colorValue);
				holder.createTime.setTextColor(colorValue);
				if (isHasNote) {
					holder.note.setTextColor(colorValue);
					holder.note.setText(bookmark.getNote());
					// Only switches the icon to the night variant; a recycled view is not switched
					// back.
					if (mIsNightTheme) {
						holder.noteIcon.setBackgroundResource(R.drawable.btn_note_night);
					}
				}

			}
		}
		
		/**
		 * mHasNote is fixed per adapter, so a recycled view always has the layout this adapter
		 * inflates.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = newView(mHasNote);
			}
			Bookmark bookmark = getItem(position);
			bindView(bookmark, mHasNote, position, convertView, parent);
			return convertView;
		}
	}
	
	/**
	 * Used by the shared click listener; closes this screen and sends the reader to the entry's
	 * paragraph, skipping entries without a reference.
	 */
	void openBookText(TOCTree tree) {
		TOCTree.Reference reference = tree.getReference();
		if (reference != null) {
			finish();
			org.geometerplus.fbreader.fbreader.FBReader fbreader = (org.geometerplus.fbreader.fbreader.FBReader)ZLApplication.Instance();
			fbreader.BookTextView.gotoPosition(reference.ParagraphIndex, 0, 0);
			fbreader.showBookTextView();
		}
	}
	
	/**
	 * For the open book, jumps in place. Otherwise it looks the book up by id and opens it at the
	 * bookmark. If no book is found, it shows a toast and the screen stays open.
	 */
	private void gotoBookmark(Bookmark bookmark) {
		bookmark.onOpen();
		org.geometerplus.fbreader.fbreader.FBReader fbreader = (org.geometerplus.fbreader.fbreader.FBReader)ZLApplication.Instance();
		final long bookId = bookmark.getBookId();
		if (fbreader.Model != null && fbreader.Model.Book.getId() == bookId) {
			finish();
			fbreader.gotoBookmark(bookmark);
		} else {
			Book book = Book.getById(bookId);
			if (book != null) {
				finish();
				fbreader.openBook(book, bookmark);
			} else {
				Toast.makeText(this, R.string.toast_open_bookmark_error, Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	/**
	 * Index 0 shows contents and index 1 shows this book's plain bookmarks; any other index only
	 * updates mCurrentIndex.
	 */
	private void setCurrentMode(int index) {
		if (index == 0) {
			org.geometerplus.fbreader.fbreader.FBReader fbreader = (org.geometerplus.fbreader.fbreader.FBReader)ZLApplication.Instance();
			TOCTree root = null;
			if (fbreader.Model != null) {
				root = fbreader.Model.TOCTree;
			}
			if (root != null) {
				TOCAdapter mAdapter = new TOCAdapter(this, root, mCurrentChapterIndex);
				mListView.setAdapter(mAdapter);
			}
			mEmptyView.setText(R.string.no_chapter);
			mListView.setEmptyView(mEmptyView);
		} else if (index == 1) {
			BookmarksAdapter bookmarksAdapter = new BookmarksAdapter(this, mThisBookBookmarks, false);
			mEmptyView.setText(R.string.no_bookmarks);
			mListView.setAdapter(bookmarksAdapter);
			mListView.setEmptyView(mEmptyView);
		}
		mCurrentIndex = index;
	}
	public String [] FONTS_FILES = {"Bank Gothic Light.ttf"};
	/**
	 * Applies the profile's background to the list and main panel and its text colour to both
	 * titles.
	 */
	private void switchReadMode(String mode) {
		if ("defaultLight".equals(mode)) {
			ColorProfile mColorProfile = ColorProfile.get(mode);
			ZLColor mTextColor = ColorProfile.get(mode).RegularTextOption.getValue();
			final int mITextColor = Color.rgb(mTextColor.Red, mTextColor.Green, mTextColor.Blue);
			ZLColor bgColor = mColorProfile.BackgroundOption.getValue();
			mListView.setBackgroundColor(Color.rgb(bgColor.Red, bgColor.Green, bgColor.Blue));
			mMainPanel.setBackgroundColor(Color.rgb(bgColor.Red, bgColor.Green, bgColor.Blue));
			mTitleView.setTextColor(mITextColor);
			mTitleAnnotation.setTextColor(mITextColor);
		} else {
			ColorProfile mColorProfile = ColorProfile.get(mode);
			ZLColor mTextColor = mColorProfile.RegularTextOption.getValue();
			final int mITextColor = Color.rgb(mTextColor.Red, mTextColor.Green, mTextColor.Blue);
			ZLColor bgColor = mColorProfile.BackgroundOption.getValue();
			mListView.setBackgroundColor(Color.rgb(bgColor.Red, bgColor.Green, bgColor.Blue));
			mMainPanel.setBackgroundColor(Color.rgb(bgColor.Red, bgColor.Green, bgColor.Blue));
			mTitleView.setTextColor(mITextColor);
			mTitleAnnotation.setTextColor(mITextColor);
		}
	}
	@Override
	protected void onResume() {
		super.onResume();
	}
	/** Called when leaving the activity */
	@Override
	protected void onPause() {
		super.onPause();
	}
}
