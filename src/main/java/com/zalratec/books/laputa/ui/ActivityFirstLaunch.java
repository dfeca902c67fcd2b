/*
 * Runs the app's first-launch flow: on a first launch it shows a license page and then a
 * newsletter subscription page in a ViewFlipper, and on any later launch it opens
 * MainScrollableTabActivity at once. Button clicks move between pages, record tracker events and
 * start a subscription through the SubscriptionManager singleton, whose listener shows a progress
 * dialog and reports the result with a toast. Leaving the flow is done by posting
 * MSG_FINISH_ACTIVITY to mScanHandler, which closes this activity and opens the main screen. The
 * first-launch flag is cleared as soon as the pages are built, so the pages appear at most once
 * unless something sets the flag again.
 */
package com.zalratec.books.laputa.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.beta.ads.util.ServicesHelper;
import com.dormerex.sdk.subscription.SubscriptionManager;
import com.zalratec.areader.R;
import com.zalratec.laputa.client.ui.MainScrollableTabActivity;
import com.zalratec.laputa.manager.ConfigManager;
import com.zalratec.laputa.model.subscription.SubscriptionConfiguration;
import com.zalratec.laputa.util.StringUtil;
import com.zalratec.laputa.util.TrackerHelper;
import com.zalratec.laputa.util.network.NetworkStatusWatcher;

public class ActivityFirstLaunch extends Activity implements View.OnClickListener {

	/**
	 * Attached in initContentView as a URLSpan over the privacy-policy words of the newsletter
	 * text.
	 */
	public static final String LAPUTA_PRIVACY_POLICY_URL = "http://www.bookapp.example/service/privatepolicy.htm";
	private String TAG = ActivityFirstLaunch.class.getSimpleName();
	/**
	 * Both handlers use these codes. MSG_FINISH_ACTIVITY takes the value 5, the same as
	 * MSG_NETWORK_NOT_AVAIBLE, and the two are told apart by the handler that receives them: the
	 * code here sends MSG_FINISH_ACTIVITY only to mScanHandler.
	 */
	private static final int MSG_START_SUBSCRIBING = 0;
	private static final int MSG_FINISH_SUBSCRIBING = 1;
	private static final int MSG_ADD_SUBCRIPTION_FAILED = 2;
	private static final int MSG_ADD_SUBCRIPTION_SUCCESS = 3;
	private static final int MSG_EMAIL_NOT_FORMAT = 4;
	private static final int MSG_NETWORK_NOT_AVAIBLE = 5;
	private static final int MSG_FINISH_ACTIVITY = MSG_NETWORK_NOT_AVAIBLE;

	private ImageView mIconImageView;
	private TextView mTitleTextView;
	private ViewFlipper mMainViewFlipper;
	private LayoutInflater mInflater;

	private View mPage1LicenseView;
	private Button mLicenseCancelButton;
	private Button mLicenseNextStepButton;

	private View mPage2SubscriptionView;
	private Button mSubscriptionSkipButton;
	private Button mSubscriptionConfirmButton;
	private EditText mSubscriptionEmailEditText;

	private TextView mPrivacyPolicyView;
	private ProgressDialog mSubscriptionLoadingDialog;
    private NetworkStatusWatcher mNetworkStatusWatcher;

	/**
	 * Moves the subscription UI through its message codes on the main thread: it shows or hides
	 * the loading dialog, posts toasts, and passes completion on to mScanHandler.
	 */
	Handler mSubscribHandler = new Handler() {

		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case MSG_START_SUBSCRIBING:
				if (mSubscriptionLoadingDialog != null
						&& !mSubscriptionLoadingDialog.isShowing()) {
					mSubscriptionLoadingDialog.show();
				}
				break;
			case MSG_FINISH_SUBSCRIBING:
				if (mSubscriptionLoadingDialog != null
						&& mSubscriptionLoadingDialog.isShowing()) {
					mSubscriptionLoadingDialog.dismiss();
				}
				break;
			case MSG_ADD_SUBCRIPTION_FAILED:
				// Dismissing the dialog by posting MSG_FINISH_SUBSCRIBING to this handler lets
				// that step run after the toast is posted, and then the flow still leaves the
				// activity.
				sendEmptyMessage(MSG_FINISH_SUBSCRIBING);
				Toast.makeText(
						ActivityFirstLaunch.this,
						getString(R.string.toast_msg_subscrib_unsuccessfully),
						Toast.LENGTH_LONG).show();
				mScanHandler.sendEmptyMessage(MSG_FINISH_ACTIVITY);
				break;
			case MSG_ADD_SUBCRIPTION_SUCCESS:
				sendEmptyMessage(MSG_FINISH_SUBSCRIBING);
				Toast.makeText(
						ActivityFirstLaunch.this,
						getString(R.string.toast_msg_subscrib_successfully),
						Toast.LENGTH_LONG).show();
				mScanHandler.sendEmptyMessage(MSG_FINISH_ACTIVITY);
				break;
			case MSG_EMAIL_NOT_FORMAT:
				Toast.makeText(
						ActivityFirstLaunch.this,
						getString(R.string.toast_msg_email_not_formated),
						Toast.LENGTH_LONG).show();
				break;
			case MSG_NETWORK_NOT_AVAIBLE:
				Toast.makeText(ActivityFirstLaunch.this, getString(R.string.toast_network), Toast.LENGTH_LONG).show();
				break;
			}
		};
	};
	/**
	 * Handles only MSG_FINISH_ACTIVITY. It ends the first-launch flow and opens the main tab
	 * screen.
	 */
	private Handler mScanHandler = new Handler() {

		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case MSG_FINISH_ACTIVITY:
				// startMainScrollableTabActivity calls finish again after starting the activity,
				// so the main screen is started once from this message.
				ActivityFirstLaunch.this.finish();
				startMainScrollableTabActivity();
				break;
			}
			super.handleMessage(msg);
		};
	};
	private final NetworkStatusWatcher.StatusListener mStatusListener = new NetworkStatusWatcher.StatusListener() {

		@Override
		public void onNetworkStatusChange(boolean status) {
			
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A first launch shows the license and subscription pages; otherwise the activity forwards
		// straight to the main tab screen and finishes.
		if (ConfigManager.getInstance().isFirstLaunchLaputa()) {
			setContentView(R.layout.first_time_main);
			initContentView();
		} else {
			startMainScrollableTabActivity();
		}
		// Runs on both paths, first launch or not.
		ServicesHelper.start(this);
	}


	@Override
    protected void onDestroy() {
		// The watcher exists only if initContentView ran, which means only on a first launch, so
		// the null check covers the other path.
		if (mNetworkStatusWatcher != null) {
			mNetworkStatusWatcher.unregister(this);
		}
		// Clears the listener on the SubscriptionManager singleton so that it no longer points at
		// this activity's listener after the activity is destroyed.
		SubscriptionManager.getInstance(this).setSubscribeListener(null);
		if (mSubscriptionLoadingDialog != null && mSubscriptionLoadingDialog.isShowing()) {
			mSubscriptionLoadingDialog.dismiss();
		}
        super.onDestroy();
    }

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Index 1 is the subscription page, where Back is consumed so the user must skip or
			// confirm. On the license page the case falls through to the default and Back works
			// normally.
			if (1 == mMainViewFlipper.getDisplayedChild()) {
				handled = true;
				break;
			}
			// otherwise handled like any other key

		default:
			handled = super.onKeyDown(keyCode, event);
			break;
		}
		return handled;
	}

	private void initContentView() {

		mIconImageView = (ImageView) findViewById(R.id.FirstLaunchTiltleIcon);
		mTitleTextView = (TextView) findViewById(R.id.FirstLaunchTitleTextView);
		mMainViewFlipper = (ViewFlipper) findViewById(R.id.ViewFlipperMain);

		mInflater = LayoutInflater.from(this);

		// The pages are inflated with no parent and then added in this order, so the license page
		// is child 0 and the subscription page is child 1, which onKeyDown and showNext rely on.
		mPage1LicenseView = mInflater.inflate(R.layout.first_time_page_1_license, null);
		mPage2SubscriptionView = mInflater.inflate(R.layout.first_time_page_2_subscription, null);

		mMainViewFlipper.addView(mPage1LicenseView);
		mMainViewFlipper.addView(mPage2SubscriptionView);
		// pages license
		mLicenseCancelButton = (Button) mPage1LicenseView
				.findViewById(R.id.LicenseSkipButton);
		mLicenseNextStepButton = (Button) mPage1LicenseView
				.findViewById(R.id.LicenseNextStepButton);
		mLicenseCancelButton.setOnClickListener(this);
		mLicenseNextStepButton.setOnClickListener(this);
		//subscription
		mSubscriptionEmailEditText = (EditText) mPage2SubscriptionView
				.findViewById(R.id.SubscriptionEmailEditText);
		mSubscriptionSkipButton = (Button) mPage2SubscriptionView
				.findViewById(R.id.SubscriptionSkipButton);
		mSubscriptionSkipButton.setOnClickListener(this);
		mSubscriptionConfirmButton = (Button) mPage2SubscriptionView
				.findViewById(R.id.SubscriptionConfirmButton);
		mSubscriptionConfirmButton.setOnClickListener(this);

		//privacy policy
		mPrivacyPolicyView = (TextView) findViewById(R.id.newsletter_policy);
		findViewById(R.id.newletter_dormerex_textview).setOnClickListener(this);
		SpannableStringBuilder builder = new SpannableStringBuilder();
		// The trailing space keeps the link apart from the lead-in text. For example, if the
		// content string has 20 characters, the span starts at index 21 and ends at the builder
		// length after the policy words are appended.
		builder.append(getString(R.string.newsletter_policy_content)+" ");
		int start = builder.length();
		builder.append(getString(R.string.newsletter_privacy_policy));
		int end = builder.length();
		URLSpan urlSpan = new URLSpan(LAPUTA_PRIVACY_POLICY_URL);
		// INCLUSIVE_EXCLUSIVE covers exactly the policy words and would stretch over text inserted
		// at their start but not at their end.
		builder.setSpan(urlSpan, start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
		mPrivacyPolicyView.setText(builder);
		mPrivacyPolicyView.setLinkTextColor(getResources().getColor(R.color.color_newsletter_orange));
		// Without LinkMovementMethod the URLSpan is drawn in the link colour but tapping it does
		// nothing.
		mPrivacyPolicyView.setMovementMethod(LinkMovementMethod.getInstance());
		
		//loading dialog
		mSubscriptionLoadingDialog = new ProgressDialog(this);
		mSubscriptionLoadingDialog.setIndeterminate(true);
		mSubscriptionLoadingDialog
				.setMessage(getString(R.string.dialog_msg_subscribing));

		// Registered here and unregistered in onDestroy. isNetWorkAvaible also depends on this
		// field being set.
		mNetworkStatusWatcher = new NetworkStatusWatcher();
		mNetworkStatusWatcher.register(this);
		mNetworkStatusWatcher.setStatusListener(mStatusListener);
		
		// The flipper has only two children, and ViewAnimator resets an index past the last child
		// to 0, so this shows the license page.
		mMainViewFlipper.setDisplayedChild(2);
		
		mTitleTextView.setText(R.string.text_msg_scan_books);
		mIconImageView.setVisibility(View.GONE);
		// The flag is cleared as soon as the pages exist, so even leaving through
		// LicenseSkipButton means the next launch goes straight to the main screen.
		ConfigManager.getInstance().commitIsFirstLaunchLaputa(false);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.LicenseSkipButton:
			// Skipping the license closes the activity without opening the main screen.
			finish();
			break;
		case R.id.LicenseNextStepButton:
			ConfigManager.getInstance().commitIsFirstLaunchLaputa(false);
			if (mMainViewFlipper != null) {
				mMainViewFlipper.showNext();
				mTitleTextView.setText(R.string.newsletter_title);
				mIconImageView.setVisibility(View.GONE);
			}
			break;
			case R.id.SubscriptionSkipButton:
			TrackerHelper.trackEvent(TrackerHelper.Category.DormeRex,
						TrackerHelper.Action.Cancel, TrackerHelper.Label.Newsletter, 1);
			// Skipping the newsletter leaves through mScanHandler, so the main screen opens just
			// as it does after a successful subscription.
			mScanHandler.sendEmptyMessage(MSG_FINISH_ACTIVITY);
			break;
		case R.id.SubscriptionConfirmButton:
			TrackerHelper.trackEvent(TrackerHelper.Category.DormeRex, TrackerHelper.Action.Done,
					TrackerHelper.Label.Newsletter, 1);
			String email = mSubscriptionEmailEditText.getText().toString();
			Subscription(email);
			break;

		   case R.id.newletter_dormerex_textview:
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri
						.parse("http://www.dormerex.com/developer/features/newsletter"));
				this.startActivity(intent);
			   break;
		}
	}
	

	
	/**
	 * Asks the watcher to check connectivity now. It needs initContentView to have run, because
	 * otherwise mNetworkStatusWatcher is null.
	 */
	boolean isNetWorkAvaible(){		
		return mNetworkStatusWatcher.scanNetwork(this);
	}

	/**
	 * Opens the main tab screen and closes this activity, so Back from the main screen does not
	 * return here.
	 */
	private void startMainScrollableTabActivity() {
		Intent intent = new Intent(this, MainScrollableTabActivity.class);
		startActivity(intent);
		finish();
	}
	
	private void Subscription(String email){
		
		// An invalid address only shows a short toast, and the user stays on the subscription page
		// to try again.
		if (StringUtil.isEmailValid(email)) {
				SubscriptionManager manager = SubscriptionManager
						.getInstance(this);
				// The listener is set before startSubscribe so that onSubscribeBegin and
				// onSubscribeComplete reach this activity.
				manager.setSubscribeListener(mLoadSubscriptionListener);
				manager.startSubscribe(email,
						SubscriptionConfiguration.LAPUTA_PRODUCT_KEY, null);
		} else {
			Toast.makeText(getBaseContext(), R.string.toast_msg_email_not_formated, Toast.LENGTH_SHORT).show();
		}
	}
	
	private final SubscriptionManager.SubscriptionListener mLoadSubscriptionListener = new SubscriptionManager.SubscriptionListener() {

		@Override
		public void onSubscribeBegin() {
			// ProgressDialog.show builds and shows a new dialog and stores it in the same field,
			// replacing the one created in initContentView. onSubscribeComplete and onDestroy then
			// dismiss this one.
			mSubscriptionLoadingDialog = ProgressDialog
					.show(ActivityFirstLaunch.this, null,
							getString(R.string.newsletter_loading));
			mSubscriptionLoadingDialog.show();
		}

		@Override
		public void onSubscribeComplete(boolean isSuccess) {
			if (mSubscriptionLoadingDialog != null
					&& mSubscriptionLoadingDialog.isShowing()) {
				mSubscriptionLoadingDialog.dismiss();
			}

			// Only success leaves the flow. On failure the user stays on the subscription page and
			// can retry or skip.
			if (isSuccess) {
				Toast.makeText(ActivityFirstLaunch.this.getBaseContext(),
						R.string.toast_msg_subscrib_successfully,
						Toast.LENGTH_SHORT).show();
				mScanHandler.sendEmptyMessage(MSG_FINISH_ACTIVITY);
			} else {
				Toast.makeText(ActivityFirstLaunch.this.getBaseContext(),
						R.string.toast_msg_subscrib_unsuccessfully,
						Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		public void onSubscribeCancel() {

		}

	};

}
