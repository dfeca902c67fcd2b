/*
 * Shows and lets the user change the text and background colors of the reader's day or night color
 * profile. onCreate copies brightness and orientation from the running reader and reads a byte
 * under KEY_REQEUST; with no extras at all it finishes without binding any views. init binds the
 * views, picks the "defaultLight" or "defaultDark" profile and switches the reader into that mode.
 * onResume shows the profile's colors and names, each button opens ReadingOptionsActivity with a
 * type code, and onPause passes the resulting colors back to the reader.
 */
package com.zalratec.laputa;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalratec.areader.R;
import com.zalratec.laputa.client.epub.FBReader;
import com.zalratec.laputa.client.epub.ZLApplication;
import com.zalratec.laputa.client.exception.UncaughtExceptionHandler;
import com.zalratec.laputa.client.ui.DisableCacheUtil;
import com.zalratec.laputa.client.ui.shelf.ReadingOptionsActivity;

import org.geometerplus.fbreader.fbreader.ColorProfile;
import org.geometerplus.zlibrary.ui.android.view.ZLAndroidPreviewWidget;

public class ThemeConfigActivity extends Activity implements View.OnClickListener{
	private final String TAG = ThemeConfigActivity.class.getSimpleName();
	public static final String KEY_REQEUST = "key_request";
	public static final byte REQUEST_DAY_THEME = 0; 
	public static final byte REQUEST_NIGHT_THEME = 1;
	private final int REQUEST_CODE_READING_OPTION = 1; 

	private TextView mTxtTitle;
	private TextView mTxtTxtColor;
	private TextView mTxtBgColor;
	private TextView mTxtTxtColorPriview;
	private TextView mTxtBgColorPriview;
	private LinearLayout mBtnBgColor;
	private LinearLayout mBtnTxtColor;
	private ZLAndroidPreviewWidget mPreview;
	private ColorProfile mColorProfile;
	private byte mShowWhat;//0, show day theme, 1 show night theme
	private int mimgBgColorBg;
	private int mimgTxtColorBg;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Replaces the default handler for every thread in the process, not only this activity's.
		Thread.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandler(this));
		WindowManager.LayoutParams lp = this.getWindow().getAttributes();
		// Brightness and orientation are copied only when a reader instance exists; otherwise the
		// window attributes are set back unchanged.
		if(FBReader.Instance != null){
			float bright = FBReader.Instance.getBrightNess();
			lp.screenBrightness = bright;
			this.setRequestedOrientation(FBReader.Instance.getRequestedOrientation());
		}
		this.getWindow().setAttributes(lp);
		this.setContentView(R.layout.theme_config);

		// disable cache
		DisableCacheUtil.disableCache(getWindow().getDecorView());

		Bundle b = this.getIntent().getExtras();
		if(b != null){
			// Bundle.getByte returns 0 when the key is absent, so extras without it open the day
			// theme.
			mShowWhat = b.getByte(KEY_REQEUST);
			init(mShowWhat);
		}
		else
			this.finish();
	}
	private void init(byte showWhat){
	    mBtnBgColor = (LinearLayout) findViewById(R.id.btn_bg_color);
	    mBtnBgColor.setOnClickListener(this);
	    mBtnTxtColor = (LinearLayout) findViewById(R.id.btn_txt_color);
	    mBtnTxtColor.setOnClickListener(this);
	    mTxtTitle = (TextView) findViewById(R.id.txt_title);
	    mTxtTxtColor = (TextView) findViewById(R.id.txt_txt_color);
	    mTxtBgColor = (TextView) findViewById(R.id.txt_bg_color);
	    mTxtTxtColorPriview = (TextView) findViewById(R.id.txt_txt_color_preview);
	    mTxtBgColorPriview = (TextView) findViewById(R.id.txt_bg_color_preview);
	    mPreview = (ZLAndroidPreviewWidget)findViewById(R.id.PreviewTipTextView);
		// Any value other than REQUEST_DAY_THEME takes the night branch, so a byte of 5 selects
		// the dark profile and the night title.
		if(showWhat == REQUEST_DAY_THEME){
			mColorProfile = ColorProfile.get("defaultLight");
			mTxtTitle.setText(R.string.theme_config_title_day);
			mimgBgColorBg = 0x9C8879;
			mimgTxtColorBg = 0x9C8879;
			ZLApplication.Instance().doAction("day");	
			FBReader.Instance.switchReadMode("defaultLight");
		}
		else{
			mColorProfile = ColorProfile.get("defaultDark");
			mTxtTitle.setText(R.string.theme_config_title_night);
			mimgBgColorBg = 0x9C8879;
			mimgTxtColorBg = 0x9C8879;
			ZLApplication.Instance().doAction("night");	
			FBReader.Instance.switchReadMode("defaultDark");
		}
		getResources().getDrawable(R.drawable.price);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Read again on each resume, so colors changed while another activity was in front are
		// shown; each stored value has 0x1000000 subtracted, the same adjustment onPause applies.
		mTxtBgColorPriview.setBackgroundColor(mColorProfile.BackgroundOption.getValue().getIntValue() - 0x1000000);
		mTxtBgColor.setText(mColorProfile.backgroundNameOption.getValue());
		mTxtTxtColorPriview.setBackgroundColor(mColorProfile.RegularTextOption.getValue().getIntValue() - 0x1000000);
		mTxtTxtColor.setText(mColorProfile.RegularTextNameOption.getValue());
	}
	
	/**
	 * Maps profile and clicked button to the "type" extra: day with text gives 7, day with
	 * background 8, any other profile with text 9, with background 10.
	 */
	private byte getShowWhat(byte profile, boolean txtOptionClicked){
		byte ret; 
		if(profile == REQUEST_DAY_THEME){
			if(txtOptionClicked){
				ret = 7;
			}
			else{
				ret = 8;
			}
		}
		else{
			if(txtOptionClicked){
				ret = 9;
			}
			else{
				ret = 10;
			}			
		}
		return ret;
	}
		
	@Override
	protected void onPause() {
		// Hands the reader's theme button the profile's current colors, made opaque the same way
		// (it uses them as given), and the text color name from its label. Only 0 and 1 do this.
		if(mShowWhat == REQUEST_DAY_THEME)
			FBReader.Instance.setDayThemeInfo(mColorProfile.RegularTextOption.getValue().getIntValue() - 0x1000000, mTxtTxtColor.getText().toString(), mColorProfile.BackgroundOption.getValue().getIntValue() - 0x1000000);
		else if(mShowWhat == REQUEST_NIGHT_THEME)
			FBReader.Instance.setNightThemeInfo(mColorProfile.RegularTextOption.getValue().getIntValue() - 0x1000000, mTxtTxtColor.getText().toString(), mColorProfile.BackgroundOption.getValue().getIntValue() - 0x1000000);
		super.onPause();		
	}
	@Override
	public void onClick(View v) {
		Intent intent = null;
		// Views are compared by identity with the two bound buttons; any other view leaves intent
		// null and nothing starts.
		if(v == mBtnBgColor){
			intent = new Intent(ThemeConfigActivity.this, ReadingOptionsActivity.class);
			intent.putExtra("type", getShowWhat(mShowWhat, false));
		}
		else if(v == mBtnTxtColor){
			intent = new Intent(ThemeConfigActivity.this, ReadingOptionsActivity.class);
			intent.putExtra("type", getShowWhat(mShowWhat, true));			
		}
		if(intent != null)
			startActivityForResult(intent, REQUEST_CODE_READING_OPTION);
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Redraws the preview on return from the options screen whatever the result code, since
		// postInvalidate only schedules the redraw.
		if(requestCode == REQUEST_CODE_READING_OPTION){
			mPreview.postInvalidate();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
}
