/*
 * Shows a bug-report screen that takes report text from the starting Intent and, on confirm, hands
 * it to an email app through ACTION_SEND, along with the app version and device details. onCreate
 * stores the text in mBugInfo and wires both buttons to onClick. onClick builds the subject and
 * body at send time, and cancel just closes the screen.
 */
package com.zalratec.laputa.client.epub;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.zalratec.areader.R;
import com.zalratec.laputa.client.ui.DisableCacheUtil;

import java.text.SimpleDateFormat;
import java.util.Date;

public class BugReportActivity extends Activity implements View.OnClickListener {
	
	/**
	 * Intent extra key under which the caller passes the report text; onCreate reads it back with
	 * getStringExtra.
	 */
	public static final String STACKTRACE = "laputa.starktrack";
	/**
	 * Formats the current time for the email subject line.
	 */
	private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd,hh:mm:ss");
	final String 	device		= Build.DEVICE;
    final int 		sdk			= Integer.parseInt(Build.VERSION.SDK);
    final String	sdkCodeName	= Build.VERSION.RELEASE;
    
    private String mBugInfo;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.bug_report);
		DisableCacheUtil.disableCache(getWindow().getDecorView());
		Intent intent = getIntent();
		// Null when the extra is absent; StringBuilder.append then writes the text "null" into the
		// body.
		mBugInfo = intent.getStringExtra(STACKTRACE);		
		Button confirm = (Button)findViewById(R.id.btn_confirm);
		Button cancel  = (Button)findViewById(R.id.btn_cancel);
		confirm.setOnClickListener(this);
		cancel.setOnClickListener(this);
		super.onCreate(savedInstanceState);
	}
	/**
	 * Asks PackageManager for this package's info and returns its versionCode, or -1 if the lookup
	 * throws NameNotFoundException.
	 */
	private int getVersionCode() {
		PackageManager pm = getPackageManager();
		final String packge = getPackageName();
		int versionCode = -1;
		try {
			PackageInfo pi = pm.getPackageInfo(packge, 0);
			versionCode = pi.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
		}
		
		return versionCode;
	}
	
	/**
	 * Same lookup as getVersionCode, but returns versionName, falling back to an empty string when
	 * the lookup fails.
	 */
	private String getVersionName() {
		PackageManager pm = getPackageManager();
		final String packge = getPackageName();
		String verionName = "";
        try {
            PackageInfo pi = pm.getPackageInfo(packge, 0);
            verionName = pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        
        return verionName;
	}

	@Override
	public void onClick(View v) {
		if ( v.getId() == R.id.btn_confirm ) {
			try {
				int versionCode  = getVersionCode();
				String verionName = getVersionName();
				String sdkCodeName = Build.VERSION.RELEASE;
				String sdk		   = Build.VERSION.SDK; 
				String device	   = Build.DEVICE;
				String stacktrack  =mBugInfo;
				
				// Recipient addresses come from a string-array resource, since EXTRA_EMAIL takes a
				// String array.
				String[] str = getResources().getStringArray(R.array.bug_report_emails);
				Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
				emailIntent.putExtra(Intent.EXTRA_EMAIL, str);
				
				emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Laputa bug at:" + dateFormat.format(new Date()));
				// The body is five "label: value" lines, each ending in a newline, followed by the
				// report text exactly as received.
				StringBuilder sb = new StringBuilder();
				sb.append("Laputa version code: ");
				sb.append(versionCode);
				sb.append("\n");
				sb.append("Laputa version name: ");
				sb.append(verionName);
				sb.append("\n");
				sb.append("SDK version code: ");
				sb.append(sdk);
				sb.append("\n");
				sb.append("SDK version name: ");
				sb.append(sdkCodeName);
				sb.append("\n");
				sb.append("Device name: ");
				sb.append(device);
				sb.append("\n");
				sb.append(stacktrack);
				emailIntent.putExtra(Intent.EXTRA_TEXT, sb.toString());
				// A text/plain type lets any app that accepts plain-text ACTION_SEND handle the
				// intent.
				emailIntent.setType("text/plain");
				
				startActivity(emailIntent);
			} catch ( ActivityNotFoundException e) {
				// startActivity throws ActivityNotFoundException when no app handles the intent;
				// the toast reports this and the screen stays open.
				Toast.makeText(this, "We can not find any email client to send on device,you can send to us on web!", Toast.LENGTH_LONG).show();
			}
		} else if ( v.getId() == R.id.btn_cancel) {
			// Closes without sending anything.
			finish();
		}
		
	}
	

}
