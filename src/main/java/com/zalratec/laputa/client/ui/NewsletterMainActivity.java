/*
 * Shows a newsletter sign-up screen and sends the entered email to a subscription manager.
 * fillView builds a policy sentence whose last part is a clickable link; onClick routes cancel,
 * info-text and done clicks. Done validates the email and, if valid, registers
 * mLoadSubscriptionListener on the shared SubscriptionManager and starts the subscription; the
 * listener shows a progress dialog at the start, then dismisses it, shows a result toast and
 * closes the screen on success. onDestroy detaches the listener and dismisses any dialog still
 * showing.
 */
package com.zalratec.laputa.client.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dormerex.sdk.subscription.SubscriptionManager;
import com.dormerex.sdk.subscription.util.StringUtil;
import com.zalratec.areader.R;
import com.zalratec.laputa.client.exception.UncaughtExceptionHandler;
import com.zalratec.laputa.model.subscription.SubscriptionConfiguration;
import com.zalratec.laputa.util.TrackerHelper;

public class NewsletterMainActivity extends Activity implements View.OnClickListener
{
	private Button mCancelButton;
	private TextView mPrivacyPolicyView;
	private EditText mEmailEditText;

	private Toast mToast = null;
	private ProgressDialog mLoadProgressDialog;
	/**
	 * As an anonymous inner class this listener holds a reference to the activity, which is why
	 * onDestroy clears it from the singleton manager.
	 */
	private final SubscriptionManager.SubscriptionListener mLoadSubscriptionListener = new SubscriptionManager.SubscriptionListener()
	{

		@Override
		public void onSubscribeBegin()
		{
			mLoadProgressDialog = ProgressDialog.show(NewsletterMainActivity.this, null,
					getString(R.string.newsletter_loading));
			mLoadProgressDialog.show();
		}

		@Override
		public void onSubscribeCancel()
		{
		}

		@Override
		public void onSubscribeComplete(boolean result)
		{
			// Checked because completion can arrive without a dialog having been created, or after
			// it was already dismissed.
			if (mLoadProgressDialog != null && mLoadProgressDialog.isShowing())
			{
				mLoadProgressDialog.dismiss();
			}

			if (result)
			{
				Toast.makeText(getBaseContext(), R.string.toast_msg_subscrib_successfully,
						Toast.LENGTH_SHORT).show();
				// Only success closes the screen; on failure the user stays here and can correct
				// the email or retry.
				finish();
			}
			else
			{
				Toast.makeText(getBaseContext(), R.string.toast_msg_subscrib_unsuccessfully,
						Toast.LENGTH_SHORT).show();
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Thread.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandler(this));
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.newsletter_main);
		DisableCacheUtil.disableCache(getWindow().getDecorView());
	    initContentView();
		TrackerHelper.getInstance(this);
		fillView();
	}

	private void initContentView()
	{
		mCancelButton = (Button) findViewById(R.id.newsletter_cancel);
		mPrivacyPolicyView = (TextView) findViewById(R.id.newsletter_policy);
		mEmailEditText = (EditText) findViewById(R.id.newsletter_email);
		findViewById(R.id.newletter_dormerex_textview).setOnClickListener(this);
		mCancelButton.setOnClickListener(this);
		findViewById(R.id.newsletter_done).setOnClickListener(this);
	}

	private void fillView()
	{
		SpannableStringBuilder builder = new SpannableStringBuilder();
		builder.append(getString(R.string.newsletter_policy_content) + " ");
		// startIndex and endIndex bracket only the privacy-policy text appended next, so just that
		// part becomes the link.
		int startIndex = builder.length();
		builder.append(getString(R.string.newsletter_privacy_policy));
		int endIndex = builder.length();
		URLSpan url = new URLSpan("http://www.reader.example/service/privatepolicy.htm");
		builder.setSpan(url, startIndex, endIndex, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
		mPrivacyPolicyView.setText(builder);
		mPrivacyPolicyView.setLinkTextColor(getResources().getColor(R.color.color_newsletter_orange));
		// Without LinkMovementMethod the URLSpan would be drawn but taps on it would not open the
		// link.
		mPrivacyPolicyView.setMovementMethod(LinkMovementMethod.getInstance());
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.newsletter_cancel:
			TrackerHelper.trackEvent(TrackerHelper.Category.DormeRex, TrackerHelper.Action.Cancel,
					TrackerHelper.Label.Newsletter, 1);
			finish();
			break;
		case R.id.newletter_dormerex_textview:
			// Tapping the info text opens an external page through an ACTION_VIEW intent rather
			// than inside the app.
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse("http://www.dormerex.com/developer/features/newsletter"));
			startActivity(i);
			break;
		case R.id.newsletter_done:
			TrackerHelper.trackEvent(TrackerHelper.Category.DormeRex, TrackerHelper.Action.Done,
					TrackerHelper.Label.Newsletter, 1);
			Subscription(mEmailEditText.getText().toString());
			break;
		default:
			break;
		}
	}

	/**
	 * A valid address starts the asynchronous subscription, whose result arrives through
	 * mLoadSubscriptionListener; an invalid one shows mToast, which is created on the first
	 * invalid attempt.
	 */
	private void Subscription(String email)
	{
		if (StringUtil.isEmailValid(email))
		{
			final SubscriptionManager mSubscriptionManager = SubscriptionManager
					.getInstance(NewsletterMainActivity.this);
			mSubscriptionManager.setSubscribeListener(mLoadSubscriptionListener);
			mSubscriptionManager.startSubscribe(email,
					SubscriptionConfiguration.LAPUTA_PRODUCT_KEY, null);
		}
		else
		{
			if (mToast == null)
			{
				mToast = Toast.makeText(getBaseContext(), R.string.toast_msg_email_not_formated,
						Toast.LENGTH_SHORT);
			}
			else
			{
				Toast.makeText(getBaseContext(), R.string.toast_msg_email_not_formated,
						Toast.LENGTH_SHORT);
			}
			mToast.show();
		}
	}

	@Override
	protected void onDestroy()
	{
		TrackerHelper.disPatch();
		// The manager is a process-wide instance, so dropping the listener stops it from keeping
		// this destroyed activity alive or calling back into it.
		SubscriptionManager.getInstance(this).setSubscribeListener(null);
		if (mLoadProgressDialog != null && mLoadProgressDialog.isShowing())
		{
			mLoadProgressDialog.dismiss();
		}
		super.onDestroy();
	}
}
