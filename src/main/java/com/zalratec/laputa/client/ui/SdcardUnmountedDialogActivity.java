package com.zalratec.laputa.client.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.MotionEvent;

import com.zalratec.areader.R;

/**
 * Dialog telling the user that the SD card is missing or was removed. A tap closes it, and so
 * does the card being mounted again (with RESULT_OK).
 */
public class SdcardUnmountedDialogActivity extends Activity {
	private final BroadcastReceiver mMountedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			SdcardUnmountedDialogActivity.this.setResult(RESULT_OK);
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sdcard_unmounted_dialog);
		setResult(RESULT_CANCELED);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
		// Media broadcasts carry a file: data URI.
		filter.addDataScheme("file");
		registerReceiver(mMountedReceiver, filter);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			finish();
			return true;
		}
		return super.onTouchEvent(event);
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(mMountedReceiver);
		super.onDestroy();
	}
}
