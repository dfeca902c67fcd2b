/*
 * Shows a small action menu for one library category, named by the "selectCategoryName" intent
 * extra, with rename, edit, delete and a cancel area. During setup, LibCategoryPermissionManager
 * returns a bit mask for that name, and each action is enabled only when its bit is set. Rename
 * and edit pass the same name on to LibCategoryRenameActivity or LibBookEditActivity and close
 * this menu. Delete opens a confirmation dialog that removes the category through DatabaseManager
 * and returns RESULT_OK. Flurry detection starts in onStart and is terminated in onDestroy.
 */
package com.zalratec.laputa.client.ui.library;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zalratec.areader.R;
import com.zalratec.laputa.client.business.impl.LibCategoryPermissionManager;
import com.zalratec.laputa.client.exception.UncaughtExceptionHandler;
import com.zalratec.laputa.client.ui.DisableCacheUtil;
import com.zalratec.laputa.database.DatabaseManager;
import com.zalratec.laputa.manager.detector.FlurryAgentDetectManager;

public class LibCategorySubMenuActivity extends Activity implements View.OnClickListener {

    private final String TAG = LibCategorySubMenuActivity.class.getSimpleName();
    private LinearLayout mRenameView = null;
    private LinearLayout mEditView = null;
    private LinearLayout mDeleteView = null;
    private ImageView mCancelAreaImageView = null;
    private LibCategoryPermissionManager mPermissionManager = null;
    private String intentSelectedCategoryName = null;
    /**
     * Id passed to showDialog and matched in onCreateDialog; the activity creates the dialog for
     * this id once and reuses it on later showDialog calls.
     */
    private final int DELETE_CATEGORY_DIALOG = 1;
    private DatabaseManager mDatabaseManager = null;
    private FlurryAgentDetectManager mFlurryAgentDetectManager = null;
    private String FLURRY_AGENT_EVENT_RENAME = "Rename Collection";
    private String FLURRY_AGENT_EVENT_EDIT = "Edit Collection";
    private String FLURRY_AGENT_EVENT_DELETE = "Delete Collection";

    @Override
    protected void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before the layout is inflated so crashes during setup also reach this handler; the
        // default handler applies to every thread in the process, including the background threads
        // other screens start.
        Thread.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandler(this));
        setContentView(R.layout.lib_category_menu);
        DisableCacheUtil.disableCache(this.getWindow().getDecorView());
        // Must come before initContentView, which logs events through this field; moving it below
        // that call would throw a NullPointerException.
        mFlurryAgentDetectManager = FlurryAgentDetectManager.getInstance();
        initContentView();
        // The delete button's listener repeats this lazy lookup, so deletion works even if this
        // step has not run.
        if (mDatabaseManager == null) {
            mDatabaseManager = DatabaseManager.getInstance(LibCategorySubMenuActivity.this);
        }
    }

    private void initContentView() {
        mRenameView = (LinearLayout) findViewById(R.id.RenameView);
        mEditView = (LinearLayout) findViewById(R.id.EditView);
        mDeleteView = (LinearLayout) findViewById(R.id.DeleteView);
        mCancelAreaImageView = (ImageView) findViewById(R.id.CancelAreaImageView);
        
        mRenameView.setOnClickListener(this);
        mEditView.setOnClickListener(this);
        mDeleteView.setOnClickListener(this);
        mCancelAreaImageView.setOnClickListener(this);
        // getExtras() is null when the intent carries no extras, so this activity must be started
        // with a bundle holding selectCategoryName.
        intentSelectedCategoryName = this.getIntent().getExtras().getString("selectCategoryName");
        mPermissionManager = LibCategoryPermissionManager.getInstance(LibCategorySubMenuActivity.this);
        // The returned level is a bit mask read by showDifferControlByPermissionLevel below.
        int permissionLevel = mPermissionManager.queryPermissionMatchName(intentSelectedCategoryName);
        showDifferControlByPermissionLevel(permissionLevel);
        // All three events are logged each time the menu is built, before the user picks any
        // action.
        mFlurryAgentDetectManager.onEvent(FLURRY_AGENT_EVENT_RENAME);
        mFlurryAgentDetectManager.onEvent(FLURRY_AGENT_EVENT_EDIT);
        mFlurryAgentDetectManager.onEvent(FLURRY_AGENT_EVENT_DELETE);
    }
    
    @Override
    protected void onStart() {
        // Uses the instance stored in onCreate, which always runs before onStart.
        mFlurryAgentDetectManager.initAndStartDetect(this);
        super.onStart();
    }

    @Override
    protected void onDestroy() {
        FlurryAgentDetectManager.getInstance().terminateDetect(this);
		super.onDestroy();
	}

    public void onClick(View v) {
        Intent intent = null;
        // One bundle is built for every click, but only the rename and edit branches send it on.
        Bundle bundle = new Bundle();
        bundle.putString("selectCategoryName", intentSelectedCategoryName);
        bundle.putInt("actionType", 1); // when user click rename button or edit button in this panel, the action type is 1.
        
        switch (v.getId()) {
            case R.id.RenameView:
                intent = new Intent(LibCategorySubMenuActivity.this, LibCategoryRenameActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
                // Finishing after the launch means Back from the next screen skips this menu.
                finish();
                break;
            case R.id.EditView:
                intent = new Intent(LibCategorySubMenuActivity.this, LibBookEditActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
                finish();
                break;
            case R.id.DeleteView:
                // Delete does not finish here; both dialog buttons close the menu themselves.
                showDialog(DELETE_CATEGORY_DIALOG);
                break;
            case R.id.CancelAreaImageView:
                finish();
                break;
            default:
                break;
        }
    }

    // permission bits: 1 = rename, 2 = edit, 4 = delete
    private void showDifferControlByPermissionLevel(int permissionLevel) {

        // For example a level of 5 (1 | 4) enables rename and delete and disables edit, since 5 &
        // 2 is 0.
        if ((permissionLevel & 1) > 0) {
            mRenameView.setEnabled(true);
        } else {
            mRenameView.setEnabled(false);
        }
        if ((permissionLevel & 2) > 0) {
            mEditView.setEnabled(true);
        } else {
            mEditView.setEnabled(false);
        }
        if ((permissionLevel & 4) > 0) {
            mDeleteView.setEnabled(true);
        } else {
            mDeleteView.setEnabled(false);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DELETE_CATEGORY_DIALOG:
                // Built once on the first showDialog call; both buttons close the whole menu, not
                // just the dialog.
                dialog = new AlertDialog.Builder(LibCategorySubMenuActivity.this)
                        .setIcon(R.drawable.icon)
                        .setTitle(R.string.app_name)
                        .setMessage(
                                R.string.dlg_msg_delete_collection)
                        .setPositiveButton(getString(R.string.delete),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        if (mDatabaseManager == null) {
                                            mDatabaseManager = DatabaseManager.getInstance(LibCategorySubMenuActivity.this);
                                        }
                                        mDatabaseManager.deleteCategoryByCategoryName(intentSelectedCategoryName);
                                        // Only a confirmed delete reports RESULT_OK; every other
                                        // exit leaves the default RESULT_CANCELED.
                                        setResult(RESULT_OK);
                                        LibCategorySubMenuActivity.this.finish();
                                    }
                                })
                        .setNegativeButton(R.string.cancel,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        LibCategorySubMenuActivity.this.finish();
                                    }
                                }).create();

                break;
            default:
                // Ids other than DELETE_CATEGORY_DIALOG are handled by the base class.
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

}
