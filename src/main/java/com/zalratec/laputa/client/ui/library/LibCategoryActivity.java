/*
 * Shows the library's categories in a list and lets the user pick one, add a new one from an
 * inline input row, long-press one to open its sub-menu screen, or open the import and scan
 * screens. onResume and onActivityResult start RefreshDataListTask, whose onPostExecute queries
 * DatabaseManager through queryCategory and builds a LibCategoryAdapter for the ListView. When the
 * caller marks the launch as coming from the edit screen, the query returns only the categories a
 * book may move to from the selected one; otherwise it returns all of them. mIsFirstInitView and
 * mSelectedCollectionName are shared by every refresh path, and a tap returns the chosen name to
 * the caller through setResult. The launching intent must carry extras with a non-null come-from
 * value, because onCreate reads the bundle and calls equals on that value.
 */
package com.zalratec.laputa.client.ui.library;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.zalratec.areader.R;
import com.zalratec.laputa.client.adapter.lib.LibCategoryAdapter;
import com.zalratec.laputa.client.exception.UncaughtExceptionHandler;
import com.zalratec.laputa.client.ui.DisableCacheUtil;
import com.zalratec.laputa.client.ui.MainScrollableTabActivity;
import com.zalratec.laputa.database.DatabaseManager;
import com.zalratec.laputa.manager.ConfigManager;
import com.zalratec.laputa.manager.ToastManager;
import com.zalratec.laputa.manager.detector.FlurryAgentDetectManager;
import com.zalratec.laputa.model.NativeCategoryInfo;
import com.zalratec.laputa.util.Log;
import com.zalratec.laputa.util.sdcard.SDCardIO;

import java.util.ArrayList;

import org.geometerplus.zlibrary.ui.android.library.ZLAndroidApplication;

/**
 * The activity is its own listener for the buttons, the Enter key in the name field, and taps and
 * long presses on list rows, so onClick and onKey both route through the same switch.
 */
public class LibCategoryActivity extends Activity
        implements View.OnClickListener, View.OnKeyListener,
        AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
    private final String TAG = LibCategoryActivity.class.getSimpleName();
    public static final int ACTION_SHOW_BOOK_IN_CATEGORY = 1;// 显示某类书籍
    public static final int ACTION_SHOW_BOOKS_RECENT_READ = 2;// 显示最近阅读记录
    public static final int ACTION_SHOW_SEARCH_BOOKS = 3;// 显示搜索到的书籍
    public static final int ACTION_SHOW_BOOKS_BY_AHTUOR = 4;// 显示按作者划分的书籍
    public static final int ACTION_ADD_BOOK_TO_CATEGORY = 5;// 把当前书籍加入到分类列表中去
    public static final String KEY_ACTION_TYPE = "actionType";
    public static final String KEY_SEARCH_KEY_WOKDS = "searchKeyWords";// 搜索条件关键字
    /**
     * This one key is used three ways: to read the current collection at launch, to return the
     * picked name to the caller, and to pass a name to the sub-menu screen (the rename screen
     * reads it too).
     */
    public static final String KEY_SELECT_CATEGORY_NAME = "selectCategoryName";
    public static final String KEY_COME_FROM_TYPE = "keyComeFromType";
    /**
     * Only this value changes behaviour: it makes queryCategory return the categories a book can
     * move to, not all of them.
     */
    public static final String TYPE_COME_FROM_EDIT = "typeComeFromEdit";// 从编辑页面过来
    public static final String TYPE_COME_FROM_LIST = "typeComeFromList";
    public static final String TYPE_COME_FROM_SHELF = "typeComeFromShelf";
    /**
     * When the sub-menu screen returns RESULT_OK, the selection falls back to this name.
     */
    public static final String CATEGORY_ALL = "All";
    public static final String CATEGORY_AUTHOR = "Author";
    public static final String CATEGORY_RECENT_READ = "Recent Read";
    public static final String CATEGORY_MY_FAVOURITE = "My Favorites";
    public static int MAX_SIZE_IN_LATEST_READ_CATEGORY = 10;

    // 适配器，列表，分类
    private LibCategoryAdapter mNativeCategoryAdapter;
    /**
     * ListView positions index straight into this list, so it must be the list the current adapter
     * was built from; every rebuild replaces the list and the adapter together.
     */
    private ArrayList<NativeCategoryInfo> mNativeCategoryList;
    private ListView mListView;

    private LinearLayout mAddCategoryContainer;
    private LinearLayout mInputCategoryContainer;
    private DatabaseManager mDatabaseManager;

    private Button mArrowRightButton;
    private Button mAddCategoryButton;
    private EditText mSummaryEditText;
    private Button mImportButton;
    private Button mScaButton;// scan
    // 从书库中选择过来
    private String mSelectedCollectionName = null;
    // 是否从编辑界面过来
    private boolean isComeFromEditActivity = false;

    private String FLURRY_AGENT_EVENT_CATEGORY = "LibCategory page";
    private String FLURRY_AGENT_EVENT_IMPORT = "OnImport";
    private String FLURRY_AGENT_EVENT_SCAN = "OnScan";
    private FlurryAgentDetectManager mFlurryAgentDetectManager;

    /**
     * True until the first adapter is built. Setting it back to true (as after an insert) makes
     * the next refresh rebuild the adapter instead of only notifying it.
     */
    private boolean mIsFirstInitView = true;
    private final int MSG_SHOW_DIALOG_SDCARD_NOT_PREPARED = 0;

    /**
     * The handler runs on the thread that created it, here the UI thread, and shows the SD-card
     * dialog from the message queue once the click handler has returned.
     */
    private final Handler mHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case MSG_SHOW_DIALOG_SDCARD_NOT_PREPARED:
                    createDialogSDCardNotPrepared().show();
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        };
    };

    private ProgressDialog mLoadingDialog;

    /**
     * Result codes of checkInputCategoryName, consumed only by the switch in doWithInputResult;
     * the values only need to differ from each other.
     */
    private final int CATEGORY_INPUT_OK = 0;
    private final int CATEGORY_INPUT_EMPTY = 1;
    private final int CATEGORY_INPUT_ERROR = 2;
    private final int CATEGORY_INPUT_REPEAT = 4;

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Installs a process-wide default handler, replacing any set before, each time the
        // activity is created.
        Thread.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandler(
                this));
        Log.d(TAG, "LibCategoryActivity onCreate()...OK");
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        // getExtras() must be non-null here, so every caller has to put a bundle on the intent.
        mSelectedCollectionName = bundle.getString(KEY_SELECT_CATEGORY_NAME);
        String comeFrom = bundle.getString(KEY_COME_FROM_TYPE);
        isComeFromEditActivity = isComeFromEditActivity(comeFrom);

        setContentView(R.layout.lib_category);
        DisableCacheUtil.disableCache(getWindow().getDecorView());

        // Several methods repeat this lazy lookup so they work even if they run before onCreate
        // has set the field.
        if (mDatabaseManager == null) {
            mDatabaseManager = DatabaseManager.getInstance(this);
        }
        // 检查是否插着SD卡
        SDCardIO.isSDCardPrepared();
        initContentView();

    }

    private void initContentView() {
        mLoadingDialog = new ProgressDialog(this);
        mLoadingDialog.setIndeterminate(true);
        mLoadingDialog.setMessage(getString(R.string.loading));

        mListView = (ListView) findViewById(R.id.LibCategoryListView);
        // 添加分类容器
        mAddCategoryContainer = (LinearLayout) findViewById(R.id.RelativeLayoutAddCatContainer);
        // 添加分类输入容器
        mInputCategoryContainer = (LinearLayout) findViewById(R.id.RelativeLayoutAddCatInputContainer);

        mAddCategoryButton = (Button) findViewById(R.id.LibCategory_addButton);
        mSummaryEditText = (EditText) findViewById(R.id.LibCategoryAddName);
        mSummaryEditText.setOnKeyListener(this);

        mAddCategoryButton.setOnClickListener(this);
        mAddCategoryContainer.setOnClickListener(this);
        mInputCategoryContainer.setOnClickListener(this);

        // 初始化时，让"添加分类"显示，"输入添加类别"隐藏
        mAddCategoryContainer.setVisibility(View.VISIBLE);
        mInputCategoryContainer.setVisibility(View.GONE);

        mArrowRightButton = (Button) findViewById(R.id.ButtonArrowRight);
        mArrowRightButton.setOnClickListener(this);

        mImportButton = (Button) findViewById(R.id.LiCategoryImportButton);
        mImportButton.setOnClickListener(this);

        mScaButton = (Button) findViewById(R.id.LiCategoryScanButton);
        mScaButton.setOnClickListener(this);

    }

    @Override
    protected final void onStart() {
        super.onStart();
        // The singleton is fetched again on every start, and a page event is logged each time the
        // activity becomes visible; onDestroy ends the detection it begins.
        mFlurryAgentDetectManager = FlurryAgentDetectManager.getInstance();
        mFlurryAgentDetectManager.initAndStartDetect(this);
        mFlurryAgentDetectManager.onEvent(FLURRY_AGENT_EVENT_CATEGORY);

    }

    @Override
    protected final void onResume() {
        // On the first resume mIsFirstInitView is still true, so the task builds the adapter;
        // later resumes only call notifyDataSetChanged on the existing list and do not query
        // again.
        RefreshDataListTask refreshDataListTask = new RefreshDataListTask();
        refreshDataListTask.setForceRefresh(false);
        refreshDataListTask.execute((Void[]) null);

        super.onResume();
    }

    @Override
    protected void onDestroy() {
        FlurryAgentDetectManager.getInstance()
                .terminateDetect(this);
        Log.d(TAG, "LibCategoryActivity onDestroy()...OK");
        super.onDestroy();
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        try {
            // If inflating the menu throws, the stack trace is printed and the menu shows whatever
            // was added before the failure.
            inflater.inflate(R.menu.menu_my_library, menu);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // 添加书籍
            case R.id.menu_id_import: {
                // The menu item and the import button share this path, so both log the same event
                // and check the SD card the same way.
                jumpToImportActivity();
            }
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * 刷新数据列表
     */
    private void refreshDataList(boolean forceRefresh) {
        if (mDatabaseManager == null) {
            mDatabaseManager = DatabaseManager.getInstance(this);
        }
        if (mIsFirstInitView || forceRefresh) {
            mNativeCategoryList = queryCategory(mSelectedCollectionName,
                    isComeFromEditActivity);

            mNativeCategoryAdapter = new LibCategoryAdapter(ZLAndroidApplication
                    .Instance().getBaseContext(),
                    mNativeCategoryList, mSelectedCollectionName);
            mListView.setAdapter(mNativeCategoryAdapter);
            mListView.setOnItemClickListener(this);
            mListView.setOnItemLongClickListener(this);
            mIsFirstInitView = false;
        } else {
            if (mNativeCategoryAdapter != null) {
                mNativeCategoryAdapter.notifyDataSetChanged();
            }
        }

    }

    /**
     * 检查输入的分类合法性
     */
    private int checkInputCategoryName(String inputName) {
        // The checks run in a fixed order, and the first match wins. For example, "a^b" gives
        // ERROR even if it already exists, "   " trims to empty and gives EMPTY, and an already
        // stored name gives REPEAT.
        int result = CATEGORY_INPUT_OK;
        if (mDatabaseManager == null) {
            mDatabaseManager = DatabaseManager.getInstance(this);
        }
        String s = inputName.trim();
        if (s.contains("^")) {
            result = CATEGORY_INPUT_ERROR;
        } else if (TextUtils.isEmpty(s)) {
            result = CATEGORY_INPUT_EMPTY;
        } else if (mDatabaseManager.isCategoryExist(s)) {
            result = CATEGORY_INPUT_REPEAT;
        }
        return result;
    }

    @Override
    public void onClick(View v) {
        // onKey also calls this with the add button, so pressing Enter in the name field follows
        // the same path as tapping add.
        switch (v.getId()) {
            case R.id.LiCategoryImportButton: {
                jumpToImportActivity();
            }
                break;
            case R.id.LiCategoryScanButton: {
                // The scan event is logged before the SD-card check, so it is counted even when
                // the card is missing and only the dialog appears.
                mFlurryAgentDetectManager.onEvent(FLURRY_AGENT_EVENT_SCAN);
                if (!SDCardIO.isSDCardPrepared()) {
                    mHandler.sendEmptyMessage(MSG_SHOW_DIALOG_SDCARD_NOT_PREPARED);
                } else {
                    Intent intent = new Intent(LibCategoryActivity.this,
                            LibScanActivity.class);
                    startActivity(intent);
                }
            }
                break;
            case R.id.ButtonArrowRight: {
                // Depends on the host tab activity's static instance existing; it scrolls that
                // host to its page index 1.
                MainScrollableTabActivity.sInstance.flingToPage(1);
            }
                break;
            case R.id.RelativeLayoutAddCatContainer:// 单击添加分类，隐藏添加分类文字区间，显示添加分类输入文本框
            {
                mAddCategoryContainer.setVisibility(View.GONE);
                mInputCategoryContainer.setVisibility(View.VISIBLE);
            }
                break;
            case R.id.RelativeLayoutAddCatInputContainer: // 点空白区间，消失输入框
            {
                mAddCategoryContainer.setVisibility(View.VISIBLE);
                mInputCategoryContainer.setVisibility(View.GONE);
            }
                break;
            case R.id.LibCategory_addButton: // 添加分类按钮，回车键也会触发
            {
                // The text is trimmed here and again inside checkInputCategoryName, so stored
                // names never have leading or trailing spaces.
                String addCategoryName = mSummaryEditText.getText().toString()
                        .trim();

                int result = checkInputCategoryName(addCategoryName);

                doWithInputResult(result, addCategoryName);
            }
                break;
            default:
                break;
        }

    }

    /**
     * Logs the import event and then either posts the SD-card dialog or opens the import screen;
     * the screen is never opened without a prepared card.
     */
    private void jumpToImportActivity() {
        mFlurryAgentDetectManager.onEvent(FLURRY_AGENT_EVENT_IMPORT);
        if (!SDCardIO.isSDCardPrepared()) {
            mHandler.sendEmptyMessage(MSG_SHOW_DIALOG_SDCARD_NOT_PREPARED);
        } else {
            Intent intent = new Intent(this, LibBookImportActivity.class);
            startActivity(intent);
        }
    }

    /**
     * 根据检查分类名的结果做相应的处理
     *
     * @param result
     * @param addCategoryName
     */
    private void doWithInputResult(int result, String addCategoryName) {
        if (mDatabaseManager == null) {
            mDatabaseManager = DatabaseManager.getInstance(this);
        }
        switch (result) {
            case CATEGORY_INPUT_OK:
                // 插入数据库
                NativeCategoryInfo info = new NativeCategoryInfo();
                info.setCategoryName(addCategoryName);
                info.setCategorySummary(null);
                // A new category starts with no books; its id list is set to a lone comma rather
                // than null.
                info.setBookIdList(",");
                boolean isInsertOK = mDatabaseManager.insertCategory(info);

                // 显示分类列表,把刷新放到后台
                if (isInsertOK) {
                    // 刷新
                    mIsFirstInitView = true;
                    // Either mIsFirstInitView or forceRefresh alone makes onPostExecute rebuild
                    // the adapter, so the new row appears without leaving the screen.
                    RefreshDataListTask refreshDataListTask = new RefreshDataListTask();
                    refreshDataListTask.setForceRefresh(true);
                    refreshDataListTask.execute((Void[]) null);
                    mListView.setFocusable(true);
                    // The row goes back to its collapsed state and the keyboard is hidden only
                    // after a successful insert. If the insert fails, nothing visible happens and
                    // the typed text stays.
                    mAddCategoryContainer.setVisibility(View.VISIBLE);
                    mInputCategoryContainer.setVisibility(View.GONE);

                    InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    im.hideSoftInputFromWindow(mSummaryEditText.getWindowToken(),
                            InputMethodManager.HIDE_IMPLICIT_ONLY);
                }
                break;
            case CATEGORY_INPUT_EMPTY:
                // Failed checks show only a toast; the input row stays open with its text so the
                // user can correct it.
                ToastManager.createToast(
                        getString(R.string.toast_empty_input),
                        Toast.LENGTH_SHORT).show();
                break;
            case CATEGORY_INPUT_ERROR:
                ToastManager.createToast(
                        getString(R.string.toast_invalid_chars),
                        Toast.LENGTH_SHORT).show();
                break;
            case CATEGORY_INPUT_REPEAT:
                ToastManager.createToast(getString(R.string.toas_exist_item),
                        Toast.LENGTH_SHORT).show();
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        boolean isEvented = false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_ENTER: {
                onClick(mAddCategoryButton);
                isEvented = true;
            }
                break;
            default:
                break;
        }
        return isEvented;
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // Back stores the current selection as the last collection name and finishes with
        // RESULT_CANCELED; returning true skips the framework's own back handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            ConfigManager.getInstance().commitLastCollectionName(
                    mSelectedCollectionName);
            setResult(RESULT_CANCELED);
            this.finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * @param comeFrom
     * @return 判断是否从编辑页面过来
     */
    private boolean isComeFromEditActivity(String comeFrom) {
        // comeFrom must be non-null, or equals throws; any value other than TYPE_COME_FROM_EDIT
        // counts as not coming from the edit screen.
        return comeFrom.equals(TYPE_COME_FROM_EDIT);
    }

    /**
     * 单击选中分类并返回
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        // position comes straight from the ListView and is used as an index into
        // mNativeCategoryList, which matches the adapter's data.
        String selectedName = mNativeCategoryList
                .get(position).getCategoryName();
        // 点击某一项,保存到ConfigManager.里,表明用户目前操作的集合名称
        ConfigManager.getInstance().commitLastCollectionName(
                selectedName);
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        // The chosen name goes back under the same key the caller used to pass the current
        // collection, with RESULT_OK, and the activity closes.
        bundle.putString(KEY_SELECT_CATEGORY_NAME, selectedName);
        intent.putExtras(bundle);
        setResult(RESULT_OK, intent);
        finish();

    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view,
                                   int position, long id) {
        NativeCategoryInfo categoryInfo = mNativeCategoryList.get(position);
        // 长按某一项,打开分类子菜单
        Intent intent = new Intent(LibCategoryActivity.this,
                LibCategorySubMenuActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString(KEY_SELECT_CATEGORY_NAME, categoryInfo.getCategoryName());
        intent.putExtras(bundle);
        // This request code must match the case in onActivityResult that refreshes the list when
        // the sub-menu screen returns.
        startActivityForResult(intent, 7);
        // Returning true consumes the long press, so onItemClick does not also fire and close the
        // screen.
        return true;
    }

    @Override
    protected final void onActivityResult(int requestCode, int resultCode,
                                          Intent data) {
        switch (requestCode) {
            case 7:
                // On RESULT_OK the selection resets to CATEGORY_ALL, otherwise it takes the stored
                // name, which a rename moves on. The list is rebuilt for any result code.
                if (resultCode == RESULT_OK)
                    mSelectedCollectionName = CATEGORY_ALL;
                else
                    mSelectedCollectionName = ConfigManager.getInstance().getLastCollectionName();
                // A forced refresh re-queries with the updated mSelectedCollectionName, so renamed
                // or deleted categories show at once.
                RefreshDataListTask refreshDataListTask = new RefreshDataListTask();
                refreshDataListTask.setForceRefresh(true);
                refreshDataListTask.execute((Void[]) null);
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 提示用户SD卡不可用
     */
    private AlertDialog createDialogSDCardNotPrepared() {
        // Confirm closes this whole screen, because nothing here works without the card; cancel
        // only dismisses the dialog and the user stays on the list.
        return new AlertDialog.Builder(this)
                .setIcon(R.drawable.alert_dialog_icon)
                .setTitle(R.string.dlg_title_sdcard)
                .setMessage(R.string.dlg_msg_sdcard)
                .setPositiveButton(R.string.confirm,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                                // 关掉当前页面
                                LibCategoryActivity.this.finish();
                            }
                        })
                .setNegativeButton(R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                            }
                        }).create();
    }

    /**
     * doInBackground runs the category query off the UI thread. onPostExecute runs on the UI
     * thread and, based on the flags, either rebuilds the list and adapter from a query there or
     * only notifies the current adapter.
     */
    private class RefreshDataListTask extends
            AsyncTask<Void, Void, ArrayList<NativeCategoryInfo>> {
        /**
         * Defaults to false, so a task left unset only builds the adapter on first display.
         */
        boolean forceRefresh = false;

        public void setForceRefresh(boolean forceRefresh) {
            this.forceRefresh = forceRefresh;
        }

        @Override
        protected ArrayList<NativeCategoryInfo> doInBackground(Void... data) {
            return queryCategory(mSelectedCollectionName, isComeFromEditActivity);
        }

        protected void onPostExecute(ArrayList<NativeCategoryInfo> result) {
            // mIsFirstInitView is read when the task finishes, not when it starts, so a flag set
            // while the task is running still takes effect.
            if (mIsFirstInitView || forceRefresh) {
                mNativeCategoryList = queryCategory(mSelectedCollectionName,
                        isComeFromEditActivity);

                mNativeCategoryAdapter = new LibCategoryAdapter(
                        ZLAndroidApplication.Instance().getBaseContext(),
                        mNativeCategoryList, mSelectedCollectionName);
                mListView.setAdapter(mNativeCategoryAdapter);
                mListView.setOnItemClickListener(LibCategoryActivity.this);
                mListView.setOnItemLongClickListener(LibCategoryActivity.this);
                mIsFirstInitView = false;
            } else {
                if (mNativeCategoryAdapter != null) {
                    mNativeCategoryAdapter.notifyDataSetChanged();
                }
            }
            super.onPostExecute(result);
        }
    }

    /**
     * Uses the application-wide DatabaseManager, not the activity's field. With the flag set, it
     * returns the categories reachable from comeFromCollectionName; otherwise it returns every
     * category.
     */
    private ArrayList<NativeCategoryInfo> queryCategory(
            String comeFromCollectionName, boolean enablePickoutForbitCollection) {
        DatabaseManager databaseManager = ZLAndroidApplication
                .getDatabaseManager();
        return enablePickoutForbitCollection ? databaseManager
                .queryCanMoveToCategories(comeFromCollectionName) : databaseManager
                .queryAllCategories();
    }
}
