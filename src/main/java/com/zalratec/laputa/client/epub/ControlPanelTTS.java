/*
 * Bottom control bar for text-to-speech playback with stop, play/pause and settings buttons, each
 * click reported to a TTSControlChangeListener. The isShowPauseIcon flag is the single shared
 * state: it picks the play/pause drawable and also stands for whether speech is running. Any
 * change of that state goes through showPauseIcon or showPlayIcon, which swap the icon and tell
 * the listener in one step. Showing and hiding are queued as messages on myVisibilityHandler, so
 * they take effect after the caller returns, while any play/pause reporting happens at once.
 */
package com.zalratec.laputa.client.epub;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.zalratec.areader.R;

public class ControlPanelTTS extends LinearLayout implements
		android.view.View.OnClickListener {
	/**
	 * Message codes for myVisibilityHandler; show() and hide() turn their animated flag into one
	 * of these.
	 */
	private interface VisibilityAction {
		int SHOW_ANIMATED = 0;
		int SHOW_INSTANTLY = 1;
		int HIDE_ANIMATED = 2;
		int HIDE_INSTANTLY = 3;
	}

	private final String TAG = ControlPanelTTS.class.getSimpleName();
	private RelativeLayout myPlateLayout;
	private Button mTTSStopButton;
	private Button mTTSPlayPauseButton;
	private Button mTTSSettingButton;

	public ControlPanelTTS(Context context) {
		super(context);
		initContentView(context);
	}

	public ControlPanelTTS(Context context, AttributeSet attrs) {
		super(context, attrs);
		initContentView(context);
	}

	private Context mContext;

	private void initContentView(Context context) {
		mContext = context;
		setFocusable(false);

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.control_panel_tts, this, true);

		myPlateLayout = (RelativeLayout) findViewById(R.id.tts_plate);

		mTTSStopButton = (Button) findViewById(R.id.TTSControlStop);
		mTTSStopButton.setOnClickListener(this);
		mTTSPlayPauseButton = (Button) findViewById(R.id.TTSControlPauseOrPlay);
		mTTSPlayPauseButton.setOnClickListener(this);
		mTTSPlayPauseButton.setBackgroundResource(R.drawable.tts_control_pause);
		// Starts in the "speaking" state to match the pause drawable set above, so the first press
		// of play/pause reports OnClickPause.
		isShowPauseIcon = true;
		mTTSSettingButton = (Button) findViewById(R.id.TTSControlSetting);
		mTTSSettingButton.setOnClickListener(this);
	}

	public void updateStates() {
	}

	@Override
	public void onClick(View v) {
		// Stop and play/pause return early while FBReader.Instance reports the parameter panel
		// visible; the settings button is not gated this way.
		switch (v.getId()) {
			case R.id.TTSControlStop :
				// do no allow any click to stop when 'tts param' panel is
				// visible.
				if (FBReader.Instance.isTTSParamPanelVisible())
					return;
				if (listener != null) {
					listener.OnClickStop();
				}
				// The icon is reset directly rather than through showPauseIcon, so the listener
				// hears only OnClickStop and no extra OnClickPlay.
				isShowPauseIcon = true;
				mTTSPlayPauseButton
						.setBackgroundResource(R.drawable.tts_control_pause);
				break;
			case R.id.TTSControlPauseOrPlay :
				// do no allow any click to pause or start when 'tts param'
				// panel is
				// visible.
				if (FBReader.Instance.isTTSParamPanelVisible())
					return;
				togglePlay();
				break;
			case R.id.TTSControlSetting :
				if (listener != null) {
					// Runs only when a listener is set: if speech is running, the listener first
					// gets OnClickPause and then OnClickSetting, so settings open with speech
					// paused.
					makeSurePause();
					listener.OnClickSetting();
				}
				break;
		}
	}

	/**
	 * True means the pause icon is shown and speech counts as playing; false means the play icon
	 * is shown and speech is paused.
	 */
	private boolean isShowPauseIcon = true;

	/**
	 * The icon names the next action, so showing pause means playback has just started, which is
	 * why OnClickPlay is sent here.
	 */
	private void showPauseIcon() {
		isShowPauseIcon = true;
		mTTSPlayPauseButton
				.setBackgroundResource(R.drawable.tts_control_pause);
		if (listener != null) {
			listener.OnClickPlay();
		}
	}

	private void showPlayIcon() {
		isShowPauseIcon = false;
		mTTSPlayPauseButton.setBackgroundResource(R.drawable.tts_control_play);
		if (listener != null) {
			listener.OnClickPause();
		}
	}

	/**
	 * Example: after construction the flag is true, so the first press calls showPlayIcon
	 * (OnClickPause) and the second calls showPauseIcon (OnClickPlay).
	 */
	private void togglePlay() {
		if (isShowPauseIcon)
			showPlayIcon();
		else
			showPauseIcon();
	}

	private void makeSurePause() {
		if (isShowPauseIcon)
			showPlayIcon();
	}

	/**
	 * Does nothing when already playing, so show() never sends a second OnClickPlay.
	 */
	private void markSurePlay() {
		if (!isShowPauseIcon) {
			showPauseIcon();
		}
	}

	public void hide(boolean animated) {
		// A hidden bar goes back to the pause icon, as its own Stop button leaves it, so the next
		// show() does not report OnClickPlay for speech that was stopped.
		isShowPauseIcon = true;
		mTTSPlayPauseButton.setBackgroundResource(R.drawable.tts_control_pause);
		myVisibilityHandler.sendEmptyMessage(animated ? VisibilityAction.HIDE_ANIMATED
				: VisibilityAction.HIDE_INSTANTLY);
	}

	/**
	 * markSurePlay runs synchronously, so the listener can get OnClickPlay before the queued
	 * message makes the bar visible.
	 */
	public void show(boolean animated) {
		markSurePlay();
		myVisibilityHandler.sendEmptyMessage(animated ? VisibilityAction.SHOW_ANIMATED
				: VisibilityAction.SHOW_INSTANTLY);
	}

	/**
	 * Built with no Looper argument, so it is bound to the thread that constructs the view, and
	 * each message runs on that thread after the current call stack unwinds.
	 */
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

	/**
	 * The final visibility is set right after the 500 ms alpha animation starts, not when it ends.
	 */
	private void fade(int visibilityAfter, float fromAlpha, float toAlpha) {
		AlphaAnimation anim = new AlphaAnimation(fromAlpha, toAlpha);
		anim.setDuration(500);
		startAnimation(anim);
		setVisibility(visibilityAfter);
	}

	/** set any event response as true */
	@Override
	public boolean onTouchEvent(MotionEvent me) {
		// Taking every touch keeps taps on the bar's background from reaching the page view
		// underneath.
		return true;
	}

	/**
	 * True when any of the three buttons has focus; the chained conditionals work as a logical OR.
	 */
	public boolean hasFocus() {
		return mTTSStopButton.hasFocus() ? true : mTTSPlayPauseButton
				.hasFocus()
				? true
				: mTTSSettingButton.hasFocus();
	}

	/**
	 * Package-private and null until setTTSControlChangeListener is called; every callback site
	 * checks for null first.
	 */
	TTSControlChangeListener listener;

	public void setTTSControlChangeListener(TTSControlChangeListener listener) {
		this.listener = listener;
	}

	public interface TTSControlChangeListener {
		public void OnClickStop();

		public void OnClickPause();

		public void OnClickPlay();

		public void OnClickSetting();
	}
}
