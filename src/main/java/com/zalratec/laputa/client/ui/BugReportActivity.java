package com.zalratec.laputa.client.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.zalratec.areader.R;

import java.text.SimpleDateFormat;
import java.util.Date;

public class BugReportActivity extends Activity {
	/**
	 * Null when the intent has no "laputa.starktrack" extra; the report then ends with the text
	 * "null".
	 */
	private String mReceiveBugInfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout is set before super.onCreate; anything that moves here must not depend on
		// work done in super.onCreate.
		setContentView(R.layout.bug_report);
		DisableCacheUtil.disableCache(getWindow().getDecorView());

		super.onCreate(savedInstanceState);

		/** Get the bug track from the intent, identify by key: laputa.starktrack */
		mReceiveBugInfo = getIntent().getStringExtra("laputa.starktrack");

		/** Init the content view */
		initContentView();
	}

	/** Initial the content view for bugreport activity, handle the click event */
	private void initContentView() {
		final Button confirmButton = (Button) findViewById(R.id.btn_cconfirm);
		final Button cancelButton = (Button) findViewById(R.id.btn_cancel);

		confirmButton.setOnClickListener(mConfirmClickListener);
		cancelButton.setOnClickListener(mCancelClickListener);
	}

	/**
	 * Returns -1 when this package cannot be looked up.
	 */
	private int getVersionCode() {
		PackageManager pm = getPackageManager();
		String packageName = getPackageName();
		int code = -1;

		try {
			PackageInfo info = pm.getPackageInfo(packageName, 0);
			code = info.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
		}

		return code;
	}

	/**
	 * Returns "" when the lookup fails.
	 */
	private String getVersionName() {
		PackageManager pm = getPackageManager();
		String packageName = getPackageName();
		String versionName = "";

		try {
			PackageInfo info = pm.getPackageInfo(packageName, 0);
			versionName = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}

		return versionName;
	}

	/** When receive the bug report, process the bug information . Step 1: build the report string */
	private String buildReportString() {
		String receiveInputData = "";
		int versionCode = getVersionCode();
		String versionName = getVersionName();

		String sdkName = android.os.Build.VERSION.RELEASE;
		// SDK is the API level as a string, while RELEASE is the user-visible release name.
		String sdkCode = android.os.Build.VERSION.SDK;
		String devName = android.os.Build.DEVICE;

		receiveInputData = "Version code: " + versionCode + "\n" 
						+ "Version name: " + versionName + "\n"
						+ "SDK version code: " + sdkCode + "\n" 
						+ "SDK version name: " + sdkName + "\n"
						+ "Device name: " + devName + "\n" 
						+ mReceiveBugInfo;

		return receiveInputData;
	}

	/** Step 2: build the report intent. */
	private Intent buildReportIntent(String receiveInputData) {
		String[] emails = getResources().getStringArray(R.array.bug_report_emails);
		// "hh" is the 12-hour field and the pattern has no AM/PM marker.
		SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd,hh:mm:ss");
		Intent i = new Intent(Intent.ACTION_SEND);

		// EXTRA_EMAIL takes a String array of recipients, here read from the bug_report_emails
		// resource.
		i.putExtra(Intent.EXTRA_EMAIL, emails);
		i.putExtra(Intent.EXTRA_SUBJECT, "Bug at:" + date.format(new Date()));
		i.putExtra(Intent.EXTRA_TEXT, receiveInputData);
		// The plain-text type lets any app that handles ACTION_SEND for text offer to send the
		// report.
		i.setType("text/plain");

		return i;
	}

	/** Click event for the cancel button, to handle the action */
	private View.OnClickListener mCancelClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			finish();
		}
	};

	/** Click event for the confirm button, to handle the action */
	private View.OnClickListener mConfirmClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// finish is reached only when startActivity returns normally, so with no mail client
			// the screen stays open after the toast.
			try {
				/** Step 1: build the report string */
				String reportString = buildReportString();
				/** Step 2: build report intent */
				Intent intent = buildReportIntent(reportString);
				
				/** Step 3: Start the e-mail client with the report */
				startActivity(intent);
				
				/** Step 4: finish activity */
				finish();
			} catch (ActivityNotFoundException e) {
				/** activity not find exception, will stay at current activity, inform the
				 * user by send the toast
				 */
				Toast.makeText(BugReportActivity.this, R.string.toast_not_find_any_emial_client, Toast.LENGTH_LONG)
						.show();
			}
		}
	};
}
