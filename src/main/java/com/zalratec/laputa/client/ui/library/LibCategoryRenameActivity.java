/*
 * Renames one category from a small input screen. onCreate reads the old name from the extras
 * under LibCategoryActivity's selection key. Pressing OK trims the typed name and checks it in a
 * fixed order (caret, empty, already existing); only a name that passes is written to the
 * database. If the renamed category was the stored last collection, the stored name is moved along
 * before the screen closes. Cancel closes the screen without writing anything.
 */
package com.zalratec.laputa.client.ui.library;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.zalratec.areader.R;
import com.zalratec.laputa.client.exception.UncaughtExceptionHandler;
import com.zalratec.laputa.client.ui.DisableCacheUtil;
import com.zalratec.laputa.database.DatabaseManager;
import com.zalratec.laputa.manager.ConfigManager;
import com.zalratec.laputa.manager.ToastManager;

public class LibCategoryRenameActivity extends Activity implements
		View.OnClickListener {
    private final String TAG = LibCategoryRenameActivity.class.getSimpleName();
    private DatabaseManager mDatabaseManager;
	private Button mOkButton;
	private Button mCancelButton;
	/**
	 * Comes from the launching intent and is the key for the database update; it must be non-null,
	 * or the equals comparison on OK throws.
	 */
	private String oldName;
	private EditText mNameEditText;

    private final int CATEGORY_INPUT_OK = 0;
    private final int CATEGORY_INPUT_EMPTY = 1;
    private final int CATEGORY_INPUT_ERROR = 2;
    private final int CATEGORY_INPUT_REPEAT = 4;

	    @Override
	    protected void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
            Thread.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandler(this));
	        setContentView(R.layout.rename_dialog_acticity);
            DisableCacheUtil.disableCache(getWindow().getDecorView());
	        // initContentView must follow setContentView, because it looks its views up in the
	        // inflated layout.
	        initContentView();
	        if (mDatabaseManager == null) {
	        	mDatabaseManager = DatabaseManager.getInstance(this);
	        }
	        
	        // getExtras() must be non-null here, so the caller has to pass a bundle holding the
	        // category name.
	        oldName = getIntent().getExtras().getString(LibCategoryActivity.KEY_SELECT_CATEGORY_NAME);
	    }
	    
	    private void initContentView() {
	        mNameEditText = (EditText) findViewById(R.id.EditText01);
	        
	        mOkButton = (Button) findViewById(R.id.RenameOKButton);
	        mCancelButton = (Button) findViewById(R.id.RenameCancelButton);
	        mOkButton.setOnClickListener(this);
	        mCancelButton.setOnClickListener(this);
	    }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.RenameOKButton: {
                    String addCategoryName = mNameEditText.getText().toString().trim();
                    int result = checkInputCategoryName(addCategoryName);
                    doWithInputResult(result, addCategoryName);
                }
                    break;
                case R.id.RenameCancelButton: {
                    finish();
                }
                    break;
                default:
                    break;
            }
        }
        
        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event) {
            // The search key is consumed so it does nothing on this screen.
            if (keyCode == KeyEvent.KEYCODE_SEARCH) {
                return true;
            }
            return super.onKeyDown(keyCode, event);
        }
        
        /**
         * 检查输入的分类合法性
         */
        private int checkInputCategoryName(String inputName) {
            if (mDatabaseManager == null) {
                mDatabaseManager = DatabaseManager.getInstance(this);
            }
            int result = CATEGORY_INPUT_OK;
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
                    // 更新分类名称
                	mDatabaseManager.updateLibCategoryName(oldName, addCategoryName);
                	if (oldName.equals(ConfigManager.getInstance().getLastCollectionName()))
                		ConfigManager.getInstance().commitLastCollectionName(addCategoryName);
                	// The screen closes only after a valid rename; each failure case shows a toast
                	// and keeps the input open.
                	finish();
                    break;
                case CATEGORY_INPUT_EMPTY:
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
        
	}
