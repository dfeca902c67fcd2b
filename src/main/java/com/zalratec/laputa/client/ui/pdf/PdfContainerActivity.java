/*
 * Embeds the viewer activity of an installed PDF plugin in this screen, or opens an app market
 * search when the plugin is missing. onCreate checks for the plugin package through the
 * PackageManager. If the package is found, it builds an explicit ACTION_VIEW intent for the
 * incoming Uri. The inner strategy starts that intent through the group's LocalActivityManager and
 * returns the child window's decor view, which is placed in the content frame. If the package is
 * absent, the market page is opened and this activity finishes at once.
 */
package com.zalratec.laputa.client.ui.pdf;

import android.app.ActivityGroup;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;

import com.zalratec.areader.R;
import com.zalratec.laputa.client.exception.UncaughtExceptionHandler;
import com.zalratec.laputa.util.Log;

public class PdfContainerActivity extends ActivityGroup {
	
	private final String TAG = PdfContainerActivity.class.getSimpleName();
	
	private final String PACKAGE_NAME_AREADER_PLUGIN_PDF = "com.zalratec.areader.plugin.pdf";
	private final String CLASS_NAME_AREADER_PLUGIN_PDF = "com.zalratec.areader.plugin.pdf.OpenFileActivity";
	private final int APP_ID_AREADER_PLUGIN_PDF = 1;
	private final String APP_PACKAGE_NAME_AREADER_READER_PLUGIN_PDF = "com.zalratec.areader.plugin.pdf";

	FrameLayout contentView;
	IntentContentStrategy pdfViewIntent;
	
	 
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "PdfContainerActivity onCreate()...OK");
		super.onCreate(savedInstanceState);
		
        // Sets the default handler for the whole process, so uncaught exceptions on any thread go
        // to it, not only those from this activity.
        Thread.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandler(this));
		
		this.setContentView(R.layout.activity_pdf_contatiner_layout);
		
		// This lookup must follow setContentView, because invokePdfPluginApp and the inner
		// strategy both add views to this frame or remove them from it.
		contentView	= (FrameLayout)findViewById(R.id.content_view);
		
		//是否安装PDF插件
		if (isAppExist(APP_ID_AREADER_PLUGIN_PDF)) {
			// The Uri comes from the launching intent's data and is passed on unchanged, so it may
			// be null.
			Uri uri = this.getIntent().getData();
			invokePdfPluginApp(uri);
		}else{
			// 开启应用程序插件市场
			startMarketPage(APP_PACKAGE_NAME_AREADER_READER_PLUGIN_PDF);
			// Finishing right after starting the market activity leaves no empty container behind
			// on the back stack.
			finish();
		}
	}
	
	/**
	 * 调用PDF插件应用
	 * @param uri  PDF文件的Uri
	 */
	private void invokePdfPluginApp(Uri uri) {
		Intent intent = new Intent();
		// Data and type are set in one call because setData and setType each clear the other; the
		// MIME type is always application/pdf, whatever the Uri is.
		intent.setDataAndType(uri, "application/pdf");
		// The explicit component names the plugin package and its OpenFileActivity class, so no
		// chooser is shown.
		intent.setClassName(PACKAGE_NAME_AREADER_PLUGIN_PDF, CLASS_NAME_AREADER_PLUGIN_PDF);
		intent.setAction(Intent.ACTION_VIEW);
		
		pdfViewIntent = new IntentContentStrategy("pdfViewIntent", intent);
		contentView.addView(pdfViewIntent.getContentView(),
				new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));

	}

	
	@Override
	protected void onDestroy() {
		Log.d(TAG, "PdfContainerActivity onDestroy()...OK");
		super.onDestroy();
	}

	/**
	 * 在应用市场中搜索指定包名
	 * 
	 * @param packageName
	 *            包名
	 */
	private void startMarketPage(String packageName) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=" + packageName));
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Log.d(TAG, "No application found to open the market page");
		}
	}

	/**
	 * 判断应用是否已安装
	 * 
	 * @param appId 应用编号
	 * @return 是否存在
	 */
	private boolean isAppExist(int appId) {

		final PackageManager packageManager = getPackageManager();
		String appPackageName = null;

		// Only appId 1 maps to a package name; any other id leaves the name null.
		switch (appId) {
			case APP_ID_AREADER_PLUGIN_PDF:
				appPackageName = APP_PACKAGE_NAME_AREADER_READER_PLUGIN_PDF;
				break;
			default:
				break;
		}

		final boolean appExist = false;
		try {
			// The returned info is discarded, so the call serves only as an existence test; it
			// returns normally only when the package is installed.
			packageManager.getPackageInfo(appPackageName, PackageManager.GET_ACTIVITIES);
			return true;
		} catch (PackageManager.NameNotFoundException exception) {
			// application not installed
		}
		return appExist;
	}
	
	
	/**
	 * Starts one child activity under a fixed tag and returns its decor view, so the view can be
	 * embedded in contentView.
	 */
	public class IntentContentStrategy {

		private final String mTag;
		private final Intent mIntent;
		private View mLaunchedView;

		private IntentContentStrategy(String tag, Intent intent) {
			mTag = tag;
			mIntent = intent;
		}

		public View getContentView() {
			if (getLocalActivityManager() == null) {
				throw new IllegalStateException(
						"Did you forget to call 'public void setup(LocalActivityManager activityGroup)'?");
			}
			// The window returned here may be null, and then null is also returned to the caller.
			final Window w = getLocalActivityManager().startActivity(mTag, mIntent);
			final View wd = w != null ? w.getDecorView() : null;

			// If the decor view differs from the one returned last time, the old view is removed
			// from contentView so that two child screens don't stack on each other.
			if (mLaunchedView != wd && mLaunchedView != null) {
				if (mLaunchedView.getParent() != null) {
					contentView.removeView(mLaunchedView);
				}
			}
			mLaunchedView = wd;

			if (mLaunchedView != null) {
				mLaunchedView.setVisibility(View.VISIBLE);
				mLaunchedView.setFocusableInTouchMode(true);
				((ViewGroup) mLaunchedView).setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
			}
			return mLaunchedView;
		}

	}

}
