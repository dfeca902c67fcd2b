/*
 * Shows a reading-help screen where the user previews font and text size on a sample line, then
 * flips to HTML reading tips loaded from a raw resource. onCreate reuses a preloaded view if one
 * is still held, fills the typeface name table and wires the buttons. onResume copies the reader's
 * base-style font and size into the sample, and onPause writes the "show again" choice and the
 * size back. The font and flip-mode buttons open ReadingOptionsActivity instead of changing
 * anything here. Typeface slots match the name table by index, so both arrays must keep the same
 * order.
 */
package com.zalratec.laputa.client.ui.shelf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.zalratec.areader.R;
import com.zalratec.laputa.client.epub.util.FontFilesMap;
import com.zalratec.laputa.client.exception.UncaughtExceptionHandler;
import com.zalratec.laputa.client.ui.DisableCacheUtil;
import com.zalratec.laputa.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

import org.geometerplus.zlibrary.core.options.ZLIntegerRangeOption;
import org.geometerplus.zlibrary.core.options.ZLStringOption;
import org.geometerplus.zlibrary.text.view.style.ZLTextStyleCollection;

public class ReadingHelpTipsActivity extends Activity implements View.OnClickListener {
	/**
	 * Weak reference to a view built ahead of time. onCreate uses it when it is still alive and
	 * inflates the layout when the reference is unset or cleared.
	 */
	public static WeakReference<View> PreloadedView;
	
	private ViewFlipper mViewFlipper;
	private LinearLayout mHelpLinearLayout;
	private WebView mWebReadingTips;
	private Button mBtnFlipMode;
	private Button mBtnFontFace;
	private Button mBtnZoomIn;
	private Button mBtnZoomOut;
	private Button mBtnNext;
	private Button mBtnCancel;
	private ScrollView mHelpScrollView;
	private CheckBox mCboxShowAgain;
	private TextView mTxtTitle;
	private TextView mTxtSample;
	private Typeface[] mTypeface;
	
	/**
	 * Index i holds the display name of the font stored at mTypeface[i], which is how getTypeFace
	 * matches a name to a typeface.
	 */
	private String[] mTypeFaceNames = new String[8];
	private String[] mFlipMode = new String[3];
	private Typeface mCurrentTypeface;
	/**
	 * Sample size passed to setTextSize, kept between 5 and 50 by setSampleTextSize and stored in
	 * the reader's font size option on pause.
	 */
	private int mCurrentTextSize;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Thread.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandler(this));
		if(PreloadedView != null){
			View view = PreloadedView.get();
			if(view != null){
				ViewParent p = view.getParent();
				// A view can have only one parent, so the preloaded view is detached from its old
				// one before setContentView uses it.
				if(p != null){
					ViewGroup pvg = (ViewGroup) p;
					pvg.removeView(view);
				}
				setContentView(view);
			}else{
				setContentView(R.layout.layout_reading_help);
			}
		}else{
			setContentView(R.layout.layout_reading_help);
		}
		DisableCacheUtil.disableCache(getWindow().getDecorView());
		
		mTypeFaceNames[0] = this.getString(R.string.sans);
		mTypeFaceNames[1] = this.getString(R.string.serif);
		
		mTypeFaceNames[2] = this.getString(com.zalratec.areader.R.string.palatino);
		mTypeFaceNames[3] = this.getString(com.zalratec.areader.R.string.times_new_roman);
		mTypeFaceNames[4] = this.getString(com.zalratec.areader.R.string.verdana);
		mTypeFaceNames[5] = this.getString(com.zalratec.areader.R.string.chinese_typeface_wenquanyizhenghei);
		mTypeFaceNames[6] = this.getString(com.zalratec.areader.R.string.chinese_typeface_wendingpljianbaosong);
		mTypeFaceNames[7] = this.getString(com.zalratec.areader.R.string.chinese_typeface_wendingpljianzhongkai);
		
		mFlipMode[0] = this.getString(com.zalratec.areader.R.string.flipping);
		mFlipMode[1] = this.getString(com.zalratec.areader.R.string.gliding);
		mFlipMode[2] = this.getString(com.zalratec.areader.R.string.none);
		
		setupView();
	}
	
	private void setupView(){
		mHelpScrollView = (ScrollView) findViewById(R.id.HelpScrollView);
		mHelpLinearLayout = (LinearLayout) findViewById(R.id.HelpLinearLayout);

		mBtnCancel = (Button) findViewById(R.id.Button_cancel);
		mBtnNext = (Button) findViewById(R.id.ButtonNext);
		mBtnZoomIn = (Button) findViewById(R.id.ButtonZoomIn);
		mBtnZoomOut = (Button) findViewById(R.id.ButtonZoomOut);
		mBtnFlipMode = (Button) findViewById(R.id.SpinnerFlipMode);
		mBtnFontFace = (Button) findViewById(R.id.SpinnerFont);
		mTxtTitle = (TextView) findViewById(R.id.TextViewTipTitle);
		mTxtSample = (TextView) findViewById(R.id.TextViewSample);
		mViewFlipper = (ViewFlipper) findViewById(R.id.ViewFlipperReadingTips);
		mWebReadingTips = (WebView) findViewById(R.id.WebViewReadingTips);
		
		
		mBtnFlipMode.setOnClickListener(this);
		mBtnFontFace.setOnClickListener(this);
		mBtnCancel.setOnClickListener(this);
		mBtnNext.setOnClickListener(this);
		mBtnZoomIn.setOnClickListener(this);
		mBtnZoomOut.setOnClickListener(this);
		
		mCboxShowAgain = (CheckBox)findViewById(R.id.CheckBoxShowTipsAgain);
		SharedPreferences prefShowAgain = this.getSharedPreferences("show_reading_help_tips", Context.MODE_PRIVATE);
		mCboxShowAgain.setChecked(prefShowAgain.getBoolean("show_reading_help_tips", true));
		// "show_setting" stays true until the first save. The first visit shows the settings page
		// with a Next button, and later visits show only the tips layout with Next hidden.
		boolean showSetting = prefShowAgain.getBoolean("show_setting", true);
		if(showSetting){
			mHelpScrollView.setVisibility(View.VISIBLE);
			mHelpLinearLayout.setVisibility(View.GONE);
			mTxtTitle.setText(R.string.reading_title_tip);
		}else{
			mHelpScrollView.setVisibility(View.GONE);
			mHelpLinearLayout.setVisibility(View.VISIBLE);
			mBtnNext.setVisibility(View.GONE);
		}
		
		
		try {
			// Reads the whole raw HTML into a string. If the resource is missing or the read
			// fails, the trace is printed and the web view stays empty.
			InputStream in = this.getResources().openRawResource(R.raw.reading_help);
			String readingTip = StringUtil.convertInputStreamToString(in);
			mWebReadingTips.loadData(readingTip, "text/html", "UTF-8");
		} catch (Resources.NotFoundException e2) {
			e2.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		loadTypeFace();
		

	}

	private void loadTypeFace(){
		int start = 2;
		mTypeface = new Typeface[8];
		AssetManager assets = getAssets();
		
		mTypeface[0] = Typeface.SANS_SERIF;
		mTypeface[1] = Typeface.SERIF;
		
		// Slots 2 to 4 come from bundled assets named after the display name. A failed load leaves
		// the slot null, and getTypeFace then falls back to slot 0.
		for(int i=start;i<5;i++){
            try {
            	mTypeface[i] = Typeface.createFromAsset(assets,"fonts/" + mTypeFaceNames[i] + ".ttf");
            } catch (Exception e) {
            }
		}
		
		// File names come from FontFilesMap keyed by display name. A missing file or a failed load
		// leaves its slot null.
		File[] chineseFontFiles = {new File("/system/fonts" + File.separator 
			    				+ FontFilesMap.get(mTypeFaceNames[5]) + ".ttf"),
			    				new File("/system/fonts" + File.separator 
			    				+ FontFilesMap.get(mTypeFaceNames[6]) + ".ttf"),
			    				new File("/system/fonts" + File.separator 
			    				+ FontFilesMap.get(mTypeFaceNames[7]) + ".ttf")};
	    
		// Chinese system fonts fill slots 5 to 7
		for (int i = 0; i < chineseFontFiles.length; i++) {
			File file = chineseFontFiles[i];
	    	if(file.exists()){
	        	try {
	        		Typeface tf = Typeface.createFromFile(file);
	        		mTypeface[5 + i] = tf;
	        	} catch (Exception e) { 
	            } 
	    	}
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ButtonZoomOut:
			// Each press moves the size by 2 and is then clamped. For example, 6 minus 2 gives 4,
			// which is stored as 5.
			mCurrentTextSize-=2;
			setSampleTextSize();
			break;
		case R.id.ButtonZoomIn:
			mCurrentTextSize+=2;
			setSampleTextSize();
			break;
		case R.id.SpinnerFont:
		    Intent textInt = new Intent(this, ReadingOptionsActivity.class);
		    // Both option buttons open the same activity. The "type" extra picks what it shows: 3
		    // from this button and 1 from the flip-mode button.
		    textInt.putExtra("type", (byte) 3);
		    startActivity(textInt);
			break;
		case R.id.SpinnerFlipMode:
		    Intent flipInt = new Intent(this, ReadingOptionsActivity.class);
		    flipInt.putExtra("type", (byte) 1);
		    startActivity(flipInt);
			break;
		case R.id.ButtonNext:
			// Advances to the tips page and hides Next, so the flipper can move forward only once.
			mViewFlipper.showNext();
			
			mBtnNext.setVisibility(View.GONE);
			mTxtTitle.setText(R.string.reading_tips);
			break;
		case R.id.Button_cancel:
			this.finish();
			break;
		default:
			break;
		}

	}

	private void setSampleTextSize(){
		// The clamped value is written back to the field, so a later save stores it rather than
		// the out-of-range value.
		if(mCurrentTextSize <= 5){
			mCurrentTextSize = 5;
		}else if(mCurrentTextSize >= 50){
			mCurrentTextSize = 50;
		}
		mTxtSample.setTextSize(mCurrentTextSize);
	}
	
	private void setSampleTextFont(){
		mTxtSample.setTypeface(mCurrentTypeface);
	}
	
	/**
	 * Scans the name table linearly and returns the slot of the first equal name. It returns slot
	 * 0 (sans serif) when no name matches or the matching slot is null.
	 */
	private Typeface getTypeFace(String typeface){
		Typeface result = null;
		int i= 0;
		for(i=0;i<mTypeFaceNames.length;i++){
			if (mTypeFaceNames[i].equals(typeface)) {
				result = mTypeface[i];
				break;
			}
		}
		if(result == null){
			result = mTypeface[0];
		}
		return result;
	}
	
	/**
	 * Called on every resume, so settings changed in ReadingOptionsActivity appear in the sample
	 * when the user returns.
	 */
	private void loadData() {
		ZLIntegerRangeOption textOption = ZLTextStyleCollection.Instance().getBaseStyle().FontSizeOption;

		mCurrentTextSize = textOption.getValue();

		ZLStringOption fontOption = ZLTextStyleCollection.Instance().getBaseStyle().FontFamilyOption;
		mCurrentTypeface = getTypeFace(fontOption.getValue());

		setSampleTextFont();
		setSampleTextSize();
	}

	
	/**
	 * Runs on every pause, including when an options screen opens. It clears "show_setting" so the
	 * next creation skips the settings page. Only the size goes back to the reader options, not
	 * the typeface.
	 */
	private void save(){
		SharedPreferences prefShowAgain = this.getSharedPreferences("show_reading_help_tips", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefShowAgain.edit();
		editor.putBoolean("show_reading_help_tips", mCboxShowAgain.isChecked());
		editor.putBoolean("show_setting", false);
		// commit writes synchronously, so the flags are stored before the pause finishes.
		editor.commit();
		
		ZLIntegerRangeOption textOption = ZLTextStyleCollection.Instance().getBaseStyle().FontSizeOption;
		textOption.setValue(mCurrentTextSize);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		loadData();
		
		
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		save();
	}
	

	
}
