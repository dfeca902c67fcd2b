/*
 * Settings panel for text-to-speech pitch, speech rate and language, saving choices through
 * ConfigManager and reporting them to a TTSParamChangeListener. Both seek bars range 0–100 and
 * start from the saved values. Drag positions are only cached while the thumb moves and are
 * committed and reported once, on release. Languages live in two parallel arrays that share an
 * index: mLanguageShowStrings holds the localized labels and mLanguageInnerStrings holds the keys
 * stored in config. Radio buttons take that index as their view id, so a checked id maps straight
 * into both arrays when the chooser closes. Panel visibility is queued through a Handler, with an
 * optional 500 ms fade.
 */
package com.zalratec.laputa.client.epub;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.zalratec.areader.R;
import com.zalratec.laputa.manager.ConfigManager;

public class ControlPanelTTSParam extends RelativeLayout implements
		SeekBar.OnSeekBarChangeListener, android.view.View.OnClickListener {
	private final String TAG = ControlPanelTTSParam.class.getSimpleName();
	private SeekBar mTTSSpeechPitchSeekBar;
	private SeekBar mTTSSpeechRateSeekBar;
	private Button mTTSLanguageButton;

	public ControlPanelTTSParam(Context context) {
		super(context);
		initContentView(context);
	}

	public ControlPanelTTSParam(Context context, AttributeSet attrs) {
		super(context, attrs);
		initContentView(context);
	}

	private void initContentView(Context context) {
		setFocusable(false);

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.control_panel_tts_param, this, true);

		mTTSSpeechPitchSeekBar = (SeekBar) findViewById(R.id.TTSSpeechPitchSeek);
		// The listener is attached before setProgress, so the saved value also passes through
		// onProgressChanged and seeds mSpeechPitchValue.
		mTTSSpeechPitchSeekBar.setOnSeekBarChangeListener(this);
		mTTSSpeechPitchSeekBar.setMax(100);
		mTTSSpeechPitchSeekBar
				.setProgress(ConfigManager.getInstance().getTTSPitch());

		mTTSSpeechRateSeekBar = (SeekBar) findViewById(R.id.TTSSpeechRateSeek);
		// The same ordering seeds mSpeechRateValue from the saved speech rate.
		mTTSSpeechRateSeekBar.setOnSeekBarChangeListener(this);
		mTTSSpeechRateSeekBar.setMax(100);
		mTTSSpeechRateSeekBar
				.setProgress(ConfigManager.getInstance().getTTSSpeechRate());

		mTTSLanguageLayout = (LinearLayout) findViewById(R.id.TTSLanguageChooseLayout);
		mTTSLanguageRadioGroup = (RadioGroup) findViewById(R.id.TTSLanguageRadioGroupSelection);
		Resources res = context.getResources();
		// Each index pairs a localized label with the fixed key stored in config; index 0,
		// English, is the fallback from findIndexOfLanguage.
		mLanguageShowStrings[0] = res.getString(R.string.tts_language_english);
		mLanguageInnerStrings[0] = "English";
		mLanguageShowStrings[1] = res.getString(R.string.tts_language_french);
		mLanguageInnerStrings[1] = "French";
		mLanguageShowStrings[2] = res.getString(R.string.tts_language_german);
		mLanguageInnerStrings[2] = "German";
		mLanguageShowStrings[3] = res.getString(R.string.tts_language_italian);
		mLanguageInnerStrings[3] = "Italian";
		mLanguageShowStrings[4] = res.getString(R.string.tts_language_spanish);
		mLanguageInnerStrings[4] = "Spanish";
		mLanguageShowStrings[5] = res.getString(R.string.tts_language_chinese);
		mLanguageInnerStrings[5] = "Chinese";
		// The radio buttons are built from the labels only after all six slots are filled.
		initRadioGroup(mLanguageShowStrings, mTTSLanguageRadioGroup);
		mTTSLanguageButton = (Button) findViewById(R.id.TTSLanguageButton);
		mTTSLanguageButton.setOnClickListener(this);
		String lan = ConfigManager.getInstance().getTTSLanguage();
		// An unknown saved value falls back to index 0; for example "German" gives 2, while
		// "Dutch" gives 0 and the button shows the English label.
		int index = findIndexOfLanguage(lan);
		mTTSLanguageButton.setText(mLanguageShowStrings[index]);
	}

	public void updateStates() {
	}

	/**
	 * Linear scan of the config keys that returns the first exact, case-sensitive match, or
	 * LANGUAGE_DEFAULT_LIST_INDEX if none matches.
	 */
	private int findIndexOfLanguage(String lan) {
		int index = LANGUAGE_DEFAULT_LIST_INDEX;
		for (int i = 0; i < mLanguageInnerStrings.length; i++) {
			if (mLanguageInnerStrings[i].equals(lan)) {
				index = i;
				break;
			}
		}
		return index;
	}

	private final int LANGUAGE_DEFAULT_LIST_INDEX = 0;
	/**
	 * Both arrays are fixed at six slots, which must match the six assignments in initContentView.
	 */
	private final String[] mLanguageShowStrings = new String[6];
	private final String[] mLanguageInnerStrings = new String[6];
	/**
	 * Latest seek bar positions from onProgressChanged, read on release by onStopTrackingTouch.
	 */
	private int mSpeechPitchValue = 0;
	private int mSpeechRateValue = 0;
	private LinearLayout mTTSLanguageLayout;
	private RadioGroup mTTSLanguageRadioGroup;
	/**
	 * Slot i holds i for every index given a button; slot 5 is never written.
	 */
	private int[] mBtnIds;

	private void initRadioGroup(String[] labels, RadioGroup container) {
		mBtnIds = new int[labels.length];
		LayoutInflater inflater = LayoutInflater.from(getContext());
		for (int i = 0; i < labels.length; i++) {
			// the last entry (Chinese) gets no radio button
			if (i != 5) {
				RadioButton btn = (RadioButton) inflater.inflate(
						R.layout.radio_item, null);
				btn.setText(labels[i]);
				mBtnIds[i] = i;
				// Using the array index as the view id lets showLanguageChoose call check(index)
				// and hideLanguageChoose use getCheckedRadioButtonId() directly as an array index.
				btn.setId(i);
				btn.setTag(labels[i]);
				btn.setOnClickListener(mRadioGroupItemClickListener);
				// The item was inflated with no parent, so its layout params are supplied here:
				// full width, content height.
				container.addView(btn, new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.FILL_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT));
			}
		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		// fromUser is ignored, so progress set from code is cached as well as drags.
		switch (seekBar.getId()) {
			case R.id.TTSSpeechPitchSeek :
				mSpeechPitchValue = progress;
				break;
			case R.id.TTSSpeechRateSeek :
				mSpeechRateValue = progress;
				break;
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		switch (seekBar.getId()) {
		}
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// One commit per drag rather than per tick: dragging pitch from 50 to 70 gives a single
		// commitTTSPitch(70) and a single onSpeechPitchChange(70).
		switch (seekBar.getId()) {
			case R.id.TTSSpeechPitchSeek :

				ConfigManager.getInstance().commitTTSPitch(mSpeechPitchValue);
				mListener.onSpeechPitchChange(mSpeechPitchValue);
				break;
			case R.id.TTSSpeechRateSeek :
				ConfigManager.getInstance().commitTTSSpeechRate(
						mSpeechRateValue);
				mListener.onSpeechRateChange(mSpeechRateValue);
				break;
		}
	}

	public interface TTSParamChangeListener {
		public void onSpeechPitchChange(int value);

		public void onSpeechRateChange(int value);

		public void onSpeechLanguageChange(String[] languages, int languageIndex);
	}

	private TTSParamChangeListener mListener;

	public void setTTSParamChangeListener(TTSParamChangeListener listener) {
		mListener = listener;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.TTSLanguageButton) {
			toggleLanguageChoose();
		}
	}

	public void hide(boolean animated) {
		// Uses the same queued Handler mechanism as ControlPanelTTS, so the change lands after
		// this call returns.
		myVisibilityHandler.sendEmptyMessage(animated ? VisibilityAction.HIDE_ANIMATED
				: VisibilityAction.HIDE_INSTANTLY);
	}

	public void show(boolean animated) {
		myVisibilityHandler.sendEmptyMessage(animated ? VisibilityAction.SHOW_ANIMATED
				: VisibilityAction.SHOW_INSTANTLY);
	}

	private interface VisibilityAction {
		int SHOW_ANIMATED = 0;
		int SHOW_INSTANTLY = 1;
		int HIDE_ANIMATED = 2;
		int HIDE_INSTANTLY = 3;
	}

	private Handler myVisibilityHandler = new Handler() {
		@Override
		public void handleMessage(Message message) {
			switch (message.what) {
				case VisibilityAction.SHOW_ANIMATED :
					fade(View.VISIBLE, 0, 1);
					break;
				case VisibilityAction.HIDE_ANIMATED :
					fade(View.GONE, 1, 0);
					break;
				case VisibilityAction.SHOW_INSTANTLY :
					setVisibility(View.VISIBLE);
					break;
				case VisibilityAction.HIDE_INSTANTLY :
					setVisibility(View.GONE);
					break;
				default :
					break;
			}
		}
	};

	private void fade(int visibilityAfter, float fromAlpha, float toAlpha) {
		AlphaAnimation anim = new AlphaAnimation(fromAlpha, toAlpha);
		anim.setDuration(500);
		startAnimation(anim);
		setVisibility(visibilityAfter);
	}

	/** set any event response as true */
	@Override
	public boolean onTouchEvent(MotionEvent me) {
		// Consumes all touches so taps on the panel do not fall through to the page beneath.
		return true;
	}

	/**
	 * True when either seek bar or the language button has focus.
	 */
	public boolean hasFocus() {
		return mTTSSpeechPitchSeekBar.hasFocus() ? true : mTTSSpeechRateSeekBar
				.hasFocus() ? true : mTTSLanguageButton.hasFocus();
	}

	/**
	 * Whether the radio list is open; it decides what toggleLanguageChoose does next.
	 */
	private boolean mLanguageChooseVisible = false;

	/**
	 * Closing the chooser is what commits the choice: the checked index selects the config key to
	 * save, the label for the button, and the index passed to the listener with the whole key
	 * array.
	 */
	private void hideLanguageChoose() {
		mLanguageChooseVisible = false;
		mTTSLanguageLayout.setVisibility(View.GONE);
		// change TTS configure.
		int lan = mTTSLanguageRadioGroup.getCheckedRadioButtonId();
		ConfigManager.getInstance().commitTTSLanguage(mLanguageInnerStrings[lan]);
		mTTSLanguageButton.setText(mLanguageShowStrings[lan]);
		if (mListener != null) {
			mListener.onSpeechLanguageChange(mLanguageInnerStrings, lan);
		}
	}

	private void showLanguageChoose() {
		mLanguageChooseVisible = true;
		mTTSLanguageLayout.setVisibility(View.VISIBLE);
		// Re-reads the saved language each time the list opens, so the preselected radio always
		// reflects the committed value.
		String lan = ConfigManager.getInstance().getTTSLanguage();
		int index = findIndexOfLanguage(lan);
		mTTSLanguageRadioGroup.check(index);
	}

	/**
	 * Both the language button and every radio button route here, so tapping a language while the
	 * list is open closes it and commits that language.
	 */
	private void toggleLanguageChoose() {
		if (mLanguageChooseVisible) {
			mLanguageChooseVisible = false;
			hideLanguageChoose();
		} else {
			mLanguageChooseVisible = true;
			showLanguageChoose();
		}
	}

	/**
	 * Shared by all radio buttons; the button's checked state has already changed when onClick
	 * runs, so hideLanguageChoose reads the new choice.
	 */
	private android.view.View.OnClickListener mRadioGroupItemClickListener = new android.view.View.OnClickListener() {

		@Override
		public void onClick(View v) {
			toggleLanguageChoose();
		}
	};
}
