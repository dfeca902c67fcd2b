/*
 * Collects an email address and subscribes it through a blocking service call made off the main
 * thread. A confirm click validates the trimmed email; a valid one starts a new thread running
 * mAddSubscriptionRunnable, which checks the network, calls the service and reports each stage to
 * mHandler. mHandler runs on the main thread and turns these messages into dialog show and
 * dismiss, toasts, and a delayed finish. mSubscriptionUserEmail is written on the main thread and
 * read by the worker, and mNetworkStatusWatcher is registered in initContentView and unregistered
 * in onDestroy.
 */
package com.zalratec.laputa.client.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.zalratec.areader.R;
import com.zalratec.laputa.client.exception.UncaughtExceptionHandler;
import com.zalratec.laputa.service.subscription.SubscriptionServiceClient;
import com.zalratec.laputa.util.StringUtil;
import com.zalratec.laputa.util.network.NetworkStatusWatcher;

public class SubscriptionActivity extends Activity implements View.OnClickListener
{

	public static final String TAG = SubscriptionActivity.class.getSimpleName();

	private EditText mSubscriptionEmailEditText;

	private Button mSubscriptionSkipButton;

	private Button mSubscriptionConfirmButton;

	private ProgressDialog mSubscriptionLoadingDialog;

	private String mSubscriptionUserEmail;

	private NetworkStatusWatcher mNetworkStatusWatcher;

	/**
	 * Message codes passed from the worker thread and onClick to mHandler; each is handled by its
	 * own case in handleMessage.
	 */
	private static final int MSG_START_SUBSCRIBING = 0;
	private static final int MSG_FINISH_SUBSCRIBING = 1;
	private static final int MSG_ADD_SUBCRIPTION_FAILED = 2;
	private static final int MSG_ADD_SUBCRIPTION_SUCCESS = 3;
	private static final int MSG_EMAIL_NOT_FORMAT = 4;
	private static final int MSG_NETWORK_NOT_AVAIBLE = 5;
	private static final int MSG_FINISH_ACTIVITY = 6;

	/**
	 * Milliseconds to wait after a result toast before closing the screen.
	 */
	private final int DELAY_TIME = 1000;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Thread.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandler(this));
		setContentView(R.layout.epub_website_subscription);
		DisableCacheUtil.disableCache(getWindow().getDecorView());
		initContentView();
	}

	private void initContentView()
	{
		// Registered here and unregistered in onDestroy; isNetWorkAvaible asks it to scan the
		// current network state.
		mNetworkStatusWatcher = new NetworkStatusWatcher();
		mNetworkStatusWatcher.register(this);

		mSubscriptionEmailEditText = (EditText) findViewById(R.id.SubscriptionEmailEditText);

		mSubscriptionSkipButton = (Button) findViewById(R.id.SubscriptionSkipButton);
		mSubscriptionSkipButton.setOnClickListener(this);

		mSubscriptionConfirmButton = (Button) findViewById(R.id.SubscriptionConfirmButton);
		mSubscriptionConfirmButton.setOnClickListener(this);

		// Built once and reused; mHandler shows and dismisses it instead of creating a dialog per
		// attempt.
		mSubscriptionLoadingDialog = new ProgressDialog(this);
		mSubscriptionLoadingDialog.setIndeterminate(true);
		mSubscriptionLoadingDialog.setMessage(getString(R.string.dialog_msg_subscribing));
	}

	@Override
	protected void onDestroy()
	{
		if (mNetworkStatusWatcher != null)
		{
			mNetworkStatusWatcher.unregister(this);
		}

		super.onDestroy();
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.SubscriptionSkipButton:
			finish();
			break;
		case R.id.SubscriptionConfirmButton:
			// Set before Thread.start, which guarantees the worker thread sees this value.
			mSubscriptionUserEmail = mSubscriptionEmailEditText.getText().toString().trim();
			if (StringUtil.isEmailValid(mSubscriptionUserEmail))
			{
				new Thread(mAddSubscriptionRunnable).start();
			}
			else
			{
				// Sent through the handler rather than shown directly, so every toast comes from
				// the same dispatch code.
				mHandler.sendEmptyMessage(MSG_EMAIL_NOT_FORMAT);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Created during field initialisation on the main thread, so this Handler is bound to the main
	 * looper and may touch views and dialogs.
	 */
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			case MSG_START_SUBSCRIBING:
				if (mSubscriptionLoadingDialog != null && !mSubscriptionLoadingDialog.isShowing())
				{
					mSubscriptionLoadingDialog.show();
				}
				break;
			case MSG_FINISH_SUBSCRIBING:
				if (mSubscriptionLoadingDialog != null && mSubscriptionLoadingDialog.isShowing())
				{
					mSubscriptionLoadingDialog.dismiss();
				}
				break;
			case MSG_ADD_SUBCRIPTION_FAILED:
				// Each result queues the dialog dismissal first, shows the toast, then queues
				// finish 1000 ms later rather than closing at once.
				sendEmptyMessage(MSG_FINISH_SUBSCRIBING);
				Toast.makeText(SubscriptionActivity.this,
						getString(R.string.toast_msg_subscrib_unsuccessfully), Toast.LENGTH_LONG)
						.show();
				sendEmptyMessageDelayed(MSG_FINISH_ACTIVITY, DELAY_TIME);
				break;
			case MSG_ADD_SUBCRIPTION_SUCCESS:
				sendEmptyMessage(MSG_FINISH_SUBSCRIBING);
				Toast.makeText(SubscriptionActivity.this,
						getString(R.string.toast_msg_subscrib_successfully), Toast.LENGTH_LONG)
						.show();
				sendEmptyMessageDelayed(MSG_FINISH_ACTIVITY, DELAY_TIME);
				break;
			case MSG_EMAIL_NOT_FORMAT:
				Toast.makeText(SubscriptionActivity.this,
						getString(R.string.toast_msg_email_not_formated), Toast.LENGTH_LONG).show();
				break;
			case MSG_NETWORK_NOT_AVAIBLE:
				Toast.makeText(SubscriptionActivity.this, getString(R.string.toast_network),
						Toast.LENGTH_LONG).show();
				break;
			case MSG_FINISH_ACTIVITY:
				finish();
				break;
			}
		}
	};

	private Runnable mAddSubscriptionRunnable = new Runnable()
	{

		@Override
		public void run()
		{
			// Runs on the worker thread; with no network no dialog is shown and the screen stays
			// open so the user can try again.
			if (isNetWorkAvaible())
			{
				// Queued before the blocking call, and the handler processes messages in order, so
				// the dialog is always shown before the result message dismisses it.
				mHandler.sendEmptyMessage(MSG_START_SUBSCRIBING);
				boolean subscriptionsucess = addSubscriptionEmailToServer(mSubscriptionUserEmail);
				if (subscriptionsucess)
				{
					mHandler.sendEmptyMessage(MSG_ADD_SUBCRIPTION_SUCCESS);
				}
				else
				{
					mHandler.sendEmptyMessage(MSG_ADD_SUBCRIPTION_FAILED);
				}
			}
			else
			{
				mHandler.sendEmptyMessage(MSG_NETWORK_NOT_AVAIBLE);
			}
		}
	};

	boolean isNetWorkAvaible()
	{
		return mNetworkStatusWatcher.scanNetwork(this);
	}

	private boolean addSubscriptionEmailToServer(String useremail)
	{
		// Sends the app's package name and the email to the subscription service; the result
		// decides which result message the runnable posts.
		return SubscriptionServiceClient.getInstance().subscribe(getPackageName(), useremail, null);
	}

}
