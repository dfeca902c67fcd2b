/*
 * Lets the user pick e-book websites once, then lists saved websites and opens them. On each
 * resume, the config flag decides whether the settings panel or the main panel is visible. When
 * sites are set, showNetDataView starts two worker threads the first time it runs: one fetches a
 * recommendation feed, the other loads the website rows from DatabaseManager. Both threads report
 * back only by sending message codes to mEBookOnlineHandler, which runs on the main thread and
 * binds the list adapter. The options menu and context menu open managed dialogs that check input,
 * write to the database and then ask the handler to reload the list.
 */
package com.zalratec.laputa.client.ui.ebookonline;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.util.Patterns;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalratec.areader.R;
import com.zalratec.laputa.client.adapter.net.EBookWebsiteListAdapter;
import com.zalratec.laputa.client.adapter.net.TodayListAdapter;
import com.zalratec.laputa.client.exception.UncaughtExceptionHandler;
import com.zalratec.laputa.client.ui.DisableCacheUtil;
import com.zalratec.laputa.client.ui.MainScrollableTabActivity;
import com.zalratec.laputa.client.ui.NewsletterMainActivity;
import com.zalratec.laputa.client.view.AutoLoadGallery;
import com.zalratec.laputa.database.DatabaseManager;
import com.zalratec.laputa.manager.ConfigManager;
import com.zalratec.laputa.manager.SupportedWebsiteManager;
import com.zalratec.laputa.model.WebsiteInfo;
import com.zalratec.laputa.model.netdata.NetCategoryInfo;
import com.zalratec.laputa.model.netdata.NetPageInfo;
import com.zalratec.laputa.service.feed.impl.BlazerDailyRecommendParseService;
import com.zalratec.laputa.util.network.NetworkStatusWatcher;

import java.util.ArrayList;

import org.geometerplus.zlibrary.ui.android.library.ZLAndroidApplication;

/**
 * Acts as the click listener for the three buttons wired in initContentView. onClick dispatches on
 * the view id.
 */
public class EBookOnlineActivity extends Activity implements View.OnClickListener, View.OnCreateContextMenuListener {

    public static final String TAG = EBookOnlineActivity.class.getSimpleName();

    /**
     * Bundle key under which the clicked website's URL is passed to NetCategoryActivity.
     */
    public final static String KEY_SELECTED_WEBSITE = "keySelectedWebsite";

    private Button mToShelfButton;

    private ImageButton mSubscribImageButton;

    private ListView mListView;

    /**
     * Backing list for the website ListView. Click and context-menu positions index straight into
     * it, so it must be the list the current adapter was built on. The load runnable and the
     * refresh message both replace the reference, and each is followed by a new adapter.
     */
    private ArrayList<WebsiteInfo> mWebsiteList = new ArrayList<WebsiteInfo>();

    // configuration layout

    private CheckBox mFeedbooksCheckBox;

    private CheckBox mBlazerCheckBox;

    private CheckBox mShucangCheckBox;

    private CheckBox mManybooksCheckBox;

    private CheckBox mGutenbergCheckBox;

    private CheckBox mSmashwordsCheckBox;

    private CheckBox mAvayewnCheckBox;

    private EBookWebsiteListAdapter mWebsiteAdapter;

    private Button mSettingConfirm;

    private LinearLayout mMainLinearLayout;

    private LinearLayout mSettingsLinearLayout;

    /**
     * Guards showNetDataView so the feed fetch and database load start only once per activity
     * instance. onResume may call it many times.
     */
    private boolean isFirstInit = true;

    /**
     * Always true, so showNetDataView always takes the recommendation branch.
     */
    private final boolean isOEM = true;

    private LinearLayout mHasDataView;

    private RelativeLayout mNotHasDataView;

    private TextView mTodayNetStaTextView;

    private ImageView mTodayLoadFailedImageView;

    private Button mTodayRefreshButton;

    private ProgressBar mTodayLoadProgressBar;

    /**
     * Written by the worker thread in mRefreshDailyRecommendRunnable. Read on the main thread
     * after the success message and in the gallery selection callback.
     */
    private NetPageInfo mNetPageInfo;

    private BlazerDailyRecommendParseService mBlazerDailyRecommendFeedService = new BlazerDailyRecommendParseService();

    private AutoLoadGallery mTodayGallery;

    /**
     * Registered in onCreate and unregistered in onDestroy, so its lifetime matches the activity.
     */
    private NetworkStatusWatcher mNetworkStatusWatcher = new NetworkStatusWatcher();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Replaces the process-wide default handler, so it also covers the worker threads this
        // activity starts later.
        Thread.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandler(this));
        setContentView(R.layout.epub_website);

        DisableCacheUtil.disableCache(getWindow().getDecorView());
        // Must follow setContentView. findViewById returns null before the layout is set, and the
        // setOnClickListener calls would then throw.
        initContentView();

        if (mNetworkStatusWatcher != null) {
            mNetworkStatusWatcher.register(EBookOnlineActivity.this);
        }

    }

    /**
     * True once websites have been configured. onKeyDown swallows the menu key while this is
     * false, so the add-website menu cannot be reached from the settings panel.
     */
    boolean hasShowSettingView = false;

    @Override
    protected void onResume() {
        // Re-evaluated on every resume. Once the flag is true, showNetDataView is called each
        // time, but isFirstInit limits it to starting its threads once.
        hasShowSettingView = showSettingWebsiteView();
        if (hasShowSettingView) {
            showNetDataView();
        }
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        if (mNetworkStatusWatcher != null) {
            mNetworkStatusWatcher.unregister(EBookOnlineActivity.this);
        }
        super.onDestroy();
    }

    /**
     * Runs on a worker thread because it fetches a feed over the network. It never touches views
     * and sends handler messages instead. The loading message is queued first, so the handler
     * shows the loading state before the success or failure result arrives.
     */
    private Runnable mRefreshDailyRecommendRunnable = new Runnable() {

        @Override
        public void run() {
            mEBookOnlineHandler.sendEmptyMessage(MSG_SHOW_TODAY_LOADING_STATE);
            boolean success = mBlazerDailyRecommendFeedService.parseUrlAsFeed("http://www.blazerbook.com/books/recommended.atom");
            if (success) {
                // The page is stored in the field before the success message is sent. The handler
                // reads it from the field when that message is processed.
                mNetPageInfo = mBlazerDailyRecommendFeedService.getNetPageInfo();
                showNewDailyRecommendBooks(mNetPageInfo);
            } else {
                mEBookOnlineHandler.sendEmptyMessage(MSG_SHOW_TODAY_LOAD_FAILED_STATE);
            }
        }
    };

    private void initBooksRecommend() {
    }

    /**
     * Looks up the two panels, the three buttons and four of the site checkboxes.
     * initUserEBookWebsiteData reads only those four checkboxes.
     */
    private void initContentView() {
        mMainLinearLayout = (LinearLayout) findViewById(R.id.EpubWebsiteOnline);
        mSettingsLinearLayout = (LinearLayout) findViewById(R.id.EpubwebsiteSetting);

        mToShelfButton = (Button) findViewById(R.id.ButtonArrowLeft);
        mToShelfButton.setOnClickListener(this);

        mSubscribImageButton = (ImageButton) findViewById(R.id.WebsiteSubscribButton);
        mSubscribImageButton.setOnClickListener(this);

        mListView = (ListView) findViewById(R.id.EpubWebsitListView);
        initBooksRecommend();

        mFeedbooksCheckBox = (CheckBox) findViewById(R.id.feedbooksCheckbox);
        mManybooksCheckBox = (CheckBox) findViewById(R.id.ManybooksCheckbox);
        mGutenbergCheckBox = (CheckBox) findViewById(R.id.GutenbergCheckbox);
        mSmashwordsCheckBox = (CheckBox) findViewById(R.id.SmashwordsCheckbox);

        mSettingConfirm = (Button) findViewById(R.id.EpubwebsiteConfirm);
        mSettingConfirm.setOnClickListener(this);
    }

    /**
     * Item id for Delete in the website context menu, matched in onContextItemSelected. The MSG_
     * codes below reuse the same numbers, but they belong to a different namespace.
     */
    private static final int MENU_DELETE = 0;

    /**
     * Item id for Edit in the website context menu.
     */
    private static final int MEBU_EDIT = 1;

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater menuInflater = getMenuInflater();
        try {
            menuInflater.inflate(R.menu.menu_ebook_online, menu);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_id_custom_catalog:
                // Activity caches dialogs made by onCreateDialog. Removing the cached one first
                // forces a fresh build, so the input fields start empty instead of keeping the
                // last entry.
                removeDialog(DIALOG_ID_ADD_WEBSITE);
                showDialog(DIALOG_ID_ADD_WEBSITE);
                break;
            default:
                // Do nothing
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Message codes handled by mEBookOnlineHandler. They are sent from worker threads and from
     * main-thread callbacks alike.
     */
    private static final int MSG_INIT_FINISH_WEBSITES = 0;

    private static final int MSG_REFRESH_WEBSITES_LIST = 1;

    private static final int MSG_LOAD_DAILY_RECOMMEND_BOOKS_SUCCESS = 2;

    private static final int MSG_SHOW_TODAY_LOADING_STATE = 4;

    private static final int MSG_SHOW_TODAY_LOAD_FAILED_STATE = 5;

    /**
     * Does nothing until websites have been configured, and runs its body only once because
     * isFirstInit is cleared at the end. The recommendation fetch starts only if the network is
     * available; otherwise the failed state is shown at once. The website list is loaded from the
     * database in either case. Both onResume and the settings confirm button route here, and
     * whichever comes first starts the loads.
     */
    private void showNetDataView() {
        if (ConfigManager.getInstance().hasSetEBookWebsite() && isFirstInit) {
            if (isOEM) {
                if (NetworkStatusWatcher.isNetworkAvailable(EBookOnlineActivity.this)) {
                    new Thread(mRefreshDailyRecommendRunnable).start();
                } else {
                    showDailyRecommendView(STATUS_LOAD_FAILED);
                }
            }
            new Thread(mLoadWebsitesFromDatabaseRunnable).start();
            isFirstInit = false;

        }
    }

    /**
     * Runs the database query off the main thread. It hands the result over through mWebsiteList
     * and MSG_INIT_FINISH_WEBSITES, because the adapter may only be bound on the main thread.
     */
    private Runnable mLoadWebsitesFromDatabaseRunnable = new Runnable() {

        @Override
        public void run() {
            // Lazily gets the shared DatabaseManager. The same null check appears in every method
            // that uses the field, so none depends on another having run first.
            if (mDatabaseManager == null) {
                mDatabaseManager = DatabaseManager.getInstance(EBookOnlineActivity.this);
            }

            if (mWebsiteList.size() != 0) {
                mWebsiteList.clear();
            }
            mWebsiteList = mDatabaseManager.queryAllWebsites();
            mEBookOnlineHandler.sendEmptyMessage(MSG_INIT_FINISH_WEBSITES);
        }
    };

    /**
     * The parameter shadows the field of the same name. Only a non-null page with a non-null,
     * non-empty category list counts as success; a null page, a null list or zero categories all
     * send the failed state. Called from the worker thread, so it only posts messages.
     */
    private void showNewDailyRecommendBooks(NetPageInfo mNetPageInfo) {
        if (mNetPageInfo != null && mNetPageInfo.getCategoryList() != null) {
            if (mNetPageInfo.getCategoryList().size() != 0) {
                mEBookOnlineHandler.sendEmptyMessage(MSG_LOAD_DAILY_RECOMMEND_BOOKS_SUCCESS);
            } else {
                mEBookOnlineHandler.sendEmptyMessage(MSG_SHOW_TODAY_LOAD_FAILED_STATE);
            }
        } else {
            mEBookOnlineHandler.sendEmptyMessage(MSG_SHOW_TODAY_LOAD_FAILED_STATE);
        }

    }

    /**
     * Created with the no-argument constructor while the activity is constructed, so it is bound
     * to the main thread's Looper. Every case may therefore touch views safely.
     */
    Handler mEBookOnlineHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case MSG_INIT_FINISH_WEBSITES:
                    // Builds the adapter on the list the load runnable just stored. The click and
                    // context-menu listeners are attached only now, so list positions always refer
                    // to loaded data.
                    mWebsiteAdapter = new EBookWebsiteListAdapter(ZLAndroidApplication.Instance().getBaseContext(), mWebsiteList);

                    mListView.setAdapter(mWebsiteAdapter);
                    mListView.setOnItemClickListener(mEBookWebsiteItemClickListener);
                    mListView.setOnCreateContextMenuListener(mOnWebsitesContextMenuListener);
                    break;
                // Sent after a delete, add or edit. It re-queries all websites synchronously on
                // the main thread and rebuilds the adapter, so the ListView and mWebsiteList stay
                // in step.
                case MSG_REFRESH_WEBSITES_LIST:
                    if (mWebsiteList.size() != 0) {
                        mWebsiteList.clear();
                    }
                    if (mDatabaseManager == null) {
                        mDatabaseManager = DatabaseManager.getInstance(EBookOnlineActivity.this);
                    }

                    mWebsiteList = mDatabaseManager.queryAllWebsites();

                    mWebsiteAdapter = new EBookWebsiteListAdapter(ZLAndroidApplication.Instance().getBaseContext(), mWebsiteList);

                    mListView.setAdapter(mWebsiteAdapter);

                    break;
                case MSG_LOAD_DAILY_RECOMMEND_BOOKS_SUCCESS:
                    showDailyRecommendView(STATUS_LOAD_SUCCESS);
                    int I_DISPLAY_WIDTH = getWindowManager().getDefaultDisplay().getWidth();
                    TodayListAdapter mTodayListAdapter = new TodayListAdapter(ZLAndroidApplication.Instance().getBaseContext(),
                            mNetPageInfo.getCategoryList());
                    break;
                case MSG_SHOW_TODAY_LOADING_STATE:
                    showDailyRecommendView(STATUS_LOADING);
                    break;
                case MSG_SHOW_TODAY_LOAD_FAILED_STATE:
                    showDailyRecommendView(STATUS_LOAD_FAILED);
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);

        }
    };

    /**
     * Request code passed to startActivityForResult when opening the book detail screen.
     */
    private final int RESULT_SHOW_DETAIL = 0x00;

    /**
     * Opens NetBookDetailActivity for the clicked recommendation. The book goes under
     * "bookForDownload", with a flag marking it as coming from the daily list. The cast requires
     * every adapter item to be a NetCategoryInfo.
     */
    private AdapterView.OnItemClickListener mRecommendBookItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            Intent showDetailIntent = new Intent(EBookOnlineActivity.this, NetBookDetailActivity.class);
            Bundle bundle = new Bundle();
            bundle.putSerializable("bookForDownload", (NetCategoryInfo) parent.getItemAtPosition(position));
            bundle.putBoolean("key_is_from daily_recommend", true);
            showDetailIntent.putExtras(bundle);
            startActivityForResult(showDetailIntent, RESULT_SHOW_DETAIL);

        }
    };

    private AdapterView.OnItemSelectedListener mRecommendBookItemSelectedListener = new AdapterView.OnItemSelectedListener() {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, final int position, long id) {
            // Posting defers the lookup to a later pass of the main loop instead of running it
            // inside the selection callback.
            mEBookOnlineHandler.post(new Runnable() {

                @Override
                public void run() {
                    int size = mNetPageInfo.getCategoryList().size();
                    // The size check prevents a modulo by zero on an empty list. For a larger
                    // position, position % size wraps it into range; for example, position 7 with
                    // 5 categories gives index 2.
                    if (size != 0) {
                        int index = position % size;
                        NetCategoryInfo book=mNetPageInfo.getCategoryList().get(index);
                        book.getCategoryExtend().getBookAuthorName();
                    }
                }
            });
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes the key. The search key is always swallowed, and the menu key is
        // swallowed until websites are configured.
        if (keyCode == KeyEvent.KEYCODE_SEARCH) {
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_MENU && !hasShowSettingView) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Shows exactly one of the two panels based on the stored config flag and returns that flag to
     * onResume.
     */
    private boolean showSettingWebsiteView() {
        boolean status = ConfigManager.getInstance().hasSetEBookWebsite();
        if (status) {
            mSettingsLinearLayout.setVisibility(View.GONE);
            mMainLinearLayout.setVisibility(View.VISIBLE);
        } else {
            mSettingsLinearLayout.setVisibility(View.VISIBLE);
            mMainLinearLayout.setVisibility(View.GONE);
        }
        return status;
    }

    /**
     * Shows the main panel, then lets initMainEBookOnlineView re-check the config. If the flag
     * were not yet committed, it would switch straight back to the settings panel.
     */
    private void showMainEpubOnlineView() {

        mSettingsLinearLayout.setVisibility(View.GONE);
        mMainLinearLayout.setVisibility(View.VISIBLE);

        initMainEBookOnlineView();
    }

    private void initMainEBookOnlineView() {

        if (!ConfigManager.getInstance().hasSetEBookWebsite()) {
            mSettingsLinearLayout.setVisibility(View.VISIBLE);
            mMainLinearLayout.setVisibility(View.GONE);
        } else {
            mSettingsLinearLayout.setVisibility(View.GONE);
            mMainLinearLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ButtonArrowLeft:
                // Switches the hosting tab activity to page 1 through its static instance.
                MainScrollableTabActivity.sInstance.flingToPage(1);
                break;
            case R.id.WebsiteSubscribButton:
                jumpSubscriptionActivity();
                break;
            case R.id.EpubwebsiteConfirm:
                // Order matters. submitCheckedEBookWebsites commits the config flag, which
                // showNetDataView requires before it starts any loading.
                hasShowSettingView = true;
                submitCheckedEBookWebsites();
                showNetDataView();
                break;
            default:
                break;
        }
    }

    private void jumpSubscriptionActivity() {
        Intent intent = new Intent(this, NewsletterMainActivity.class);
        startActivity(intent);
    }

    /**
     * The flag is committed first because showMainEpubOnlineView and the later showNetDataView
     * both read it back.
     */
    private void submitCheckedEBookWebsites() {
        ConfigManager.getInstance().commitHasSetEBookWebsite(true);
        initUserEBookWebsiteData();
        showMainEpubOnlineView();
    }

    /**
     * Each checked box marks one or more site keys in SupportedWebsiteManager; the first box marks
     * two. Unchecked boxes make no call, so earlier selections are never cleared here.
     */
    private void initUserEBookWebsiteData() {
        SupportedWebsiteManager mSupportedWebsiteManager = SupportedWebsiteManager.getInstance();

        if (mFeedbooksCheckBox.isChecked()) {
            mSupportedWebsiteManager.checkWebsiteByKey("keyFeedBook1");
            mSupportedWebsiteManager.checkWebsiteByKey("keyFeedBook2");
        }
        if (mManybooksCheckBox.isChecked()) {
            mSupportedWebsiteManager.checkWebsiteByKey("keyManyBooks");
        }

        if (mGutenbergCheckBox.isChecked()) {
            mSupportedWebsiteManager.checkWebsiteByKey("keyGutenberg");
        }

        if (mSmashwordsCheckBox.isChecked()) {
            mSupportedWebsiteManager.checkWebsiteByKey("keySmashwords");
        }

    }

    /**
     * The position indexes mWebsiteList, which is the list the adapter was built on. Sites that
     * SupportedWebsiteManager reports as system sites open their URL in an external viewer through
     * ACTION_VIEW. All others open NetCategoryActivity with the URL under KEY_SELECTED_WEBSITE.
     */
    private final AdapterView.OnItemClickListener mEBookWebsiteItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            WebsiteInfo website = mWebsiteList.get(position);
            if (SupportedWebsiteManager.isSystemGugenbergOrManyboosWebsite(website.getWebsiteName())) {

                Uri uri = Uri.parse(website.getWebsiteURL());
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            } else {
                Intent intent = new Intent(EBookOnlineActivity.this, NetCategoryActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString(KEY_SELECTED_WEBSITE, website.getWebsiteURL());
                intent.putExtras(bundle);

                startActivity(intent);
            }

        }
    };

    // context menu

    private WebsiteInfo mSelectedWebsiteInfo;

    /**
     * Obtained lazily through DatabaseManager.getInstance wherever it is first needed. It is
     * shared by the worker thread and the main thread.
     */
    private DatabaseManager mDatabaseManager;

    /**
     * Attached to the ListView, so menuInfo is an AdapterContextMenuInfo whose position indexes
     * mWebsiteList. Delete and Edit are always listed, but they are enabled only for user-defined
     * websites; built-in ones show them greyed out.
     */
    View.OnCreateContextMenuListener mOnWebsitesContextMenuListener = new View.OnCreateContextMenuListener() {
        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            menu.setHeaderIcon(R.drawable.icon);

            int position = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
            WebsiteInfo website = mWebsiteList.get(position);

            menu.setHeaderTitle(getString(R.string.app_name));
            if (website.isUserDefineWebsite()) {
                menu.add(0, MENU_DELETE, 0, getString(R.string.delete)).setEnabled(true);
                menu.add(0, MEBU_EDIT, 0, getString(R.string.edit)).setEnabled(true);
            } else {
                menu.add(0, MENU_DELETE, 0, getString(R.string.delete)).setEnabled(false);
                menu.add(0, MEBU_EDIT, 0, getString(R.string.edit)).setEnabled(false);
            }
        }
    };

    /**
     * The menu info is read from the item again, because the selection made while building the
     * menu is not stored. Delete removes the row by id and leaves the list reload to the handler.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case MENU_DELETE: {
                AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
                int position = menuInfo.position;

                mSelectedWebsiteInfo = mWebsiteList.get(position);
                if (mDatabaseManager == null) {
                    mDatabaseManager = DatabaseManager.getInstance(this);
                }

                mDatabaseManager.deleteWebsiteById(mSelectedWebsiteInfo.getId());

                mEBookOnlineHandler.sendEmptyMessage(MSG_REFRESH_WEBSITES_LIST);
                break;
            }
            case MEBU_EDIT: {
                // The cached edit dialog is dropped and mSelectedWebsiteInfo is set before
                // showDialog. onCreateDialog then rebuilds it with the current row's values
                // instead of reusing a dialog filled for an earlier site.
                removeDialog(DIALOG_ID_EDIT_WEBSITE);
                AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
                int position = menuInfo.position;

                mSelectedWebsiteInfo = mWebsiteList.get(position);
                showDialog(DIALOG_ID_EDIT_WEBSITE);
                break;
            }

            default:
                break;
        }

        return super.onContextItemSelected(item);

    }

    private void showDailyRecommendView(int status) {
    }

    /**
     * Status codes passed to showDailyRecommendView.
     */
    private final int STATUS_LOADING = 0x0;

    private final int STATUS_LOAD_FAILED = 0x1;

    private final int STATUS_LOAD_SUCCESS = 0x2;

    /**
     * Result codes returned by checkInputCategoryName and checkEditWebsite.
     */
    private final int WEBSITE_INPUT_OK = 0;

    private final int WEBSITE_INPUT_EMPTY = 1;

    private final int WEBSITE_INPUT_ERROR = 2;

    private final int WEBSITE_INPUT_REPEAT = 4;

    /**
     * Ids for showDialog, removeDialog and onCreateDialog. They differ from one another, so each
     * managed dialog is cached separately.
     */
    private final int DIALOG_ID_ADD_WEBSITE = 1;

    private final int DIALOG_ID_FAULT_WEBSITE = 2;

    private final int DIALOG_ID_EDIT_WEBSITE = 3;

    private final int DIALOG_ID_DOWN_PRO_VERSION = 4;

    /**
     * Builds a new user-defined row from the given values and inserts it. The caller then sends
     * MSG_REFRESH_WEBSITES_LIST so the list shows it.
     */
    private void addWebsite(String webName, String webSummary, String webURL) {
        WebsiteInfo info = new WebsiteInfo();

        info.setWebsiteName(webName);
        info.setWebsiteSummary(webSummary);
        info.setWebsiteURL(webURL);
        info.setWebsiteIsUserDefine(true);
        if (mDatabaseManager == null) {
            mDatabaseManager = DatabaseManager.getInstance(this);
        }

        mDatabaseManager.insertWebsiteInfo(info);

    }

    /**
     * Copies the id of mSelectedWebsiteInfo so the update targets the row chosen from the context
     * menu. The field must therefore be set before this runs.
     */
    private void updateWebsite(String webName, String WebSummary, String webURL) {

        WebsiteInfo info = new WebsiteInfo();

        info.setId(mSelectedWebsiteInfo.getId());
        info.setWebsiteName(webName);
        info.setWebsiteSummary(WebSummary);
        info.setWebsiteURL(webURL);
        info.setWebsiteIsUserDefine(true);
        if (mDatabaseManager == null) {
            mDatabaseManager = DatabaseManager.getInstance(this);
        }

        mDatabaseManager.updateWebsite(info);
    }

    /**
     * Tests run in a fixed order on the trimmed name: a "^" gives ERROR without touching the
     * database, then blank gives EMPTY, then an existing name gives REPEAT. For example, "  "
     * trims to "" and returns EMPTY, while "a^b" returns ERROR.
     */
    private int checkInputCategoryName(String inputName) {
        int result = WEBSITE_INPUT_OK;
        if (mDatabaseManager == null) {
            mDatabaseManager = DatabaseManager.getInstance(this);
        }
        String s = inputName.trim();
        if (s.contains("^")) {// category names can't contain "^"
            result = WEBSITE_INPUT_ERROR;
        } else if (TextUtils.isEmpty(s)) {
            result = WEBSITE_INPUT_EMPTY;
        } else if (mDatabaseManager.isWebsiteExist(s)) {
            result = WEBSITE_INPUT_REPEAT;
        }
        return result;
    }

    /**
     * Same order of tests as checkInputCategoryName. The duplicate test gets the whole
     * WebsiteInfo, including the selected row's id, rather than just the name.
     */
    private int checkEditWebsite(WebsiteInfo website) {
        int result = WEBSITE_INPUT_OK;
        if (mDatabaseManager == null) {
            mDatabaseManager = DatabaseManager.getInstance(this);
        }
        String inputName = website.getWebsiteName().trim();
        if (inputName.contains("^")) {// category names can't contain "^"
            result = WEBSITE_INPUT_ERROR;
        } else if (TextUtils.isEmpty(inputName)) {
            result = WEBSITE_INPUT_EMPTY;
        } else if (mDatabaseManager.isDuplicatedOtherWebsite(website)) {// if match the database data
            result = WEBSITE_INPUT_REPEAT;
        }
        return result;
    }

    /**
     * Activity calls this only when no cached dialog exists for the id, which is why callers use
     * removeDialog to force a rebuild.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_ID_ADD_WEBSITE: {
                final View textEntryView = LayoutInflater.from(this).inflate(R.layout.alert_dialog_text_entry_website, null);
                final EditText websiteNameText = (EditText) textEntryView.findViewById(R.id.WebsiteNameEditText);
                final EditText websiteUriText = (EditText) textEntryView.findViewById(R.id.WebsiteUriEditText);
                final EditText websiteSummaryText = (EditText) textEntryView.findViewById(R.id.WebsiteSummaryEditText);
                dialog = new AlertDialog.Builder(this).setIcon(R.drawable.icon).setTitle(R.string.dlg_title_entry_add_website)
                        .setView(textEntryView).setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // All three fields are trimmed before validation, so surrounding
                                // spaces never reach the database.
                                String urlString = websiteUriText.getText().toString().trim();
                                String websiteName = websiteNameText.getText().toString().trim();
                                String websiteSummary = websiteSummaryText.getText().toString().trim();
                                int result = checkInputCategoryName(websiteName);
                                if (WEBSITE_INPUT_REPEAT == result) {
                                    Toast.makeText(EBookOnlineActivity.this, getString(R.string.toas_exist_item), Toast.LENGTH_SHORT).show();
                                } else if (WEBSITE_INPUT_EMPTY == result) {
                                    Toast.makeText(EBookOnlineActivity.this, getString(R.string.toast_empty_input), Toast.LENGTH_SHORT)
                                            .show();
                                } else if (urlString.startsWith("http://") && Patterns.WEB_URL.matcher(urlString).matches()) {
                                    addWebsite(websiteName, websiteSummary, urlString);
                                    removeDialog(DIALOG_ID_EDIT_WEBSITE);
                                    mEBookOnlineHandler.sendEmptyMessage(MSG_REFRESH_WEBSITES_LIST);
                                } else if (!urlString.startsWith("http://")) {
                                    urlString = urlString.startsWith("https://") ? urlString : "http://" + urlString;
                                    if (Patterns.WEB_URL.matcher(urlString).matches()) {
                                        addWebsite(websiteName, websiteSummary, urlString);
                                        removeDialog(DIALOG_ID_EDIT_WEBSITE);
                                        mEBookOnlineHandler.sendEmptyMessage(MSG_REFRESH_WEBSITES_LIST);
                                    } else {
                                        showDialog(DIALOG_ID_FAULT_WEBSITE);
                                        removeDialog(DIALOG_ID_EDIT_WEBSITE);
                                    }
                                } else {
                                    showDialog(DIALOG_ID_FAULT_WEBSITE);
                                    removeDialog(DIALOG_ID_EDIT_WEBSITE);
                                }
                            }
                        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        }).create();
                break;
            }
            case DIALOG_ID_FAULT_WEBSITE:
                // Title-only notice with a confirm button that just dismisses it.
                dialog = new AlertDialog.Builder(this).setIcon(R.drawable.icon).setTitle(R.string.fault_website_string)
                        .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        }).create();

                break;
            case DIALOG_ID_EDIT_WEBSITE: {
                // With no selected website there is nothing to prefill, so no dialog is built.
                if (mSelectedWebsiteInfo == null) {
                    dialog = null;
                    break;
                }
                final View textEntryView = LayoutInflater.from(this).inflate(R.layout.alert_dialog_text_entry_website, null);
                final EditText websiteNameText = (EditText) textEntryView.findViewById(R.id.WebsiteNameEditText);
                final EditText websiteUriText = (EditText) textEntryView.findViewById(R.id.WebsiteUriEditText);
                final EditText websiteSummaryText = (EditText) textEntryView.findViewById(R.id.WebsiteSummaryEditText);

                // Prefilled from the selected row so the user edits the current values.
                websiteNameText.setText(mSelectedWebsiteInfo.getWebsiteName());

                websiteUriText.setText(mSelectedWebsiteInfo.getWebsiteURL());

                websiteSummaryText.setText(mSelectedWebsiteInfo.getWebsiteSummary());

                dialog = new AlertDialog.Builder(this).setIcon(R.drawable.icon).setTitle(R.string.dlg_title_entry_edit_website)
                        .setView(textEntryView).setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {

                                String websiteURL = websiteUriText.getText().toString().trim();
                                String websiteName = websiteNameText.getText().toString().trim();
                                String websiteSummary = websiteSummaryText.getText().toString().trim();
                                // The selected row's id travels with the new values to
                                // checkEditWebsite and is set again in updateWebsite.
                                WebsiteInfo temp = new WebsiteInfo();
                                temp.setId(mSelectedWebsiteInfo.getId());
                                temp.setWebsiteIsUserDefine(true);
                                temp.setWebsiteName(websiteName);
                                temp.setWebsiteSummary(websiteSummary);
                                temp.setWebsiteURL(websiteURL);
                                int result = checkEditWebsite(temp);
                                if (WEBSITE_INPUT_REPEAT == result) {
                                    Toast.makeText(EBookOnlineActivity.this, getString(R.string.toas_exist_item), Toast.LENGTH_SHORT).show();
                                } else if (WEBSITE_INPUT_EMPTY == result) {
                                    Toast.makeText(EBookOnlineActivity.this, getString(R.string.toast_empty_input), Toast.LENGTH_SHORT)
                                            .show();
                                } else if (websiteURL.startsWith("http://") && Patterns.WEB_URL.matcher(websiteURL).matches()) {
                                    updateWebsite(websiteName, websiteSummary, websiteURL);
                                    removeDialog(DIALOG_ID_EDIT_WEBSITE);
                                    mEBookOnlineHandler.sendEmptyMessage(MSG_REFRESH_WEBSITES_LIST);
                                } else if (!websiteURL.startsWith("http://")) {
                                    websiteURL = websiteURL.startsWith("https://") ? websiteURL : "http://" + websiteURL;
                                    if (Patterns.WEB_URL.matcher(websiteURL).matches()) {
                                        updateWebsite(websiteName, websiteSummary, websiteURL);
                                        removeDialog(DIALOG_ID_EDIT_WEBSITE);
                                        mEBookOnlineHandler.sendEmptyMessage(MSG_REFRESH_WEBSITES_LIST);
                                    } else {
                                        // On any rejected URL the cached dialog is dropped without
                                        // saving, so the next edit starts from the stored values.
                                        removeDialog(DIALOG_ID_EDIT_WEBSITE);
                                    }
                                } else {
                                    removeDialog(DIALOG_ID_EDIT_WEBSITE);
                                }
                            }
                        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Cancelling also drops the cached dialog, so a later edit of
                                // another row is not shown with this row's values.
                                removeDialog(DIALOG_ID_EDIT_WEBSITE);
                            }
                        }).create();
                break;
            }
            case DIALOG_ID_DOWN_PRO_VERSION: {
                // Offers an app store search through an ACTION_VIEW intent; "later" just
                // dismisses.
                dialog = new AlertDialog.Builder(this).setIcon(R.drawable.icon).setTitle(getString(R.string.app_name))
                        .setMessage(R.string.dlg_msg_down_pro_tip).setPositiveButton(R.string.donate, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                /*
                                 * to download the pro version
                                 */
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=com.zalratec.laputa")));
                            }
                        }).setNegativeButton(R.string.later, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        }).create();
                break;
            }
            default:
                // Unknown ids fall back to the superclass.
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }
}
