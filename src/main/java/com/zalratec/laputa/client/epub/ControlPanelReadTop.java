/*
 * Provides the reading screen's top panel, inflated from a layout, with a text-to-speech button,
 * an add-bookmark button and a seek bar that sets the device's music-stream volume. Button clicks
 * go to optional listener callbacks that the owner sets, and each callback is skipped while null.
 * show and hide post codes to a Handler, which either sets visibility at once or runs a 100 ms
 * slide above the panel's own top edge. The panel starts out GONE. The seek bar only records its
 * position while moving and changes the volume when the touch ends.
 */
package com.zalratec.laputa.client.epub;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.zalratec.areader.R;

public class ControlPanelReadTop extends RelativeLayout implements View.OnClickListener,SeekBar.OnSeekBarChangeListener{

	private final String TAG = ControlPanelReadTop.class.getSimpleName();

	public interface OnTopPanelTriggerTTSListener{
		void OnTrigleTTS();
	}
	
	public interface OnTopPanelTriggerAddBookMarkListener{
		void onTopPanelTriggerAddBookMarkListener();
	}
	
	private Button mTTSButton;
	private Button mAddBookMarkButton;
	private SeekBar mAudioSeekBar;
	private OnTopPanelTriggerTTSListener mOnTriggerTTSListener;
	private OnTopPanelTriggerAddBookMarkListener mOnTopPanelTriggerAddBookMarkListener;
	
	AudioManager mAudioManager;
	
	/**
	 * The constructor overwrites the default 5 with the real music-stream volume.
	 */
	int volume = 5;
	/**
	 * Last seek bar position, written by onProgressChanged and read in onStopTrackingTouch.
	 */
	int currentProgress = 0;
	
	public ControlPanelReadTop(Context context) {
		super(context);
		setFocusable(false);
		((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
			R.layout.reading_top_view, this, true);
		final RelativeLayout myLayout = 
			(RelativeLayout)findViewById(R.id.TopMain);
		mTTSButton=(Button) myLayout.findViewById(R.id.TTS_Button);
		mTTSButton.setOnClickListener(this);
		mAudioSeekBar=(SeekBar) myLayout.findViewById(R.id.AudioSeekBar);
		mAudioSeekBar.setOnSeekBarChangeListener(this);
		mAddBookMarkButton=(Button) myLayout.findViewById(R.id.ReadingAddBookMark);
		mAddBookMarkButton.setOnClickListener(this);
		mAudioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		volume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		// Starts the thumb at the current music volume so it matches the real level.
		mAudioSeekBar.setProgress(volume);
		volume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		// Hidden until show() is called.
		setVisibility(View.GONE);
	}
	
	/**
	 * true disables the button and shows the pressed drawable; false enables it with the normal
	 * drawable.
	 */
	public void updateBookmarkBtn(boolean flag){
		mAddBookMarkButton.setEnabled(!flag);
		mAddBookMarkButton.setBackgroundResource(flag?R.drawable.add_bookmark_pressed:R.drawable.add_bookmark_normal);
	}
	
	
	public void setOnTrigleTTSListener(OnTopPanelTriggerTTSListener OnTriggerTTSListener){
		mOnTriggerTTSListener = OnTriggerTTSListener;
	}
	
	public void setOnTriggerAddBookMarkListener(OnTopPanelTriggerAddBookMarkListener onTopPanelTriggerAddBookMarkListener){
		mOnTopPanelTriggerAddBookMarkListener = onTopPanelTriggerAddBookMarkListener;
	}

	@Override
	public void onClick(View v) {
		// Views with other IDs are ignored.
		switch(v.getId()){
			case R.id.TTS_Button:
				if(mOnTriggerTTSListener != null){
					mOnTriggerTTSListener.OnTrigleTTS();
				}
				break;
			case R.id.ReadingAddBookMark:
				if(mOnTopPanelTriggerAddBookMarkListener != null){
					mOnTopPanelTriggerAddBookMarkListener.onTopPanelTriggerAddBookMarkListener();
				}
				break;
		}
		
	}
	
	// goDown slides the panel in from above; visible is the visibility once the animation ends
	private void move(boolean goDown, final boolean visible) {
		TranslateAnimation animation;
		if (goDown) {
			// Offsets are relative to the panel's position: with a height of 48 px, sliding down
			// runs y from -48 to 0 and sliding up from 0 to -48. Before layout getHeight() is 0,
			// so nothing visibly moves.
			animation = new TranslateAnimation(0, 0, 0 - getHeight(), 0);
		} else {
			animation = new TranslateAnimation(0, 0, 0, 0 - getHeight());
		}

		animation.setDuration(100);
		animation.setAnimationListener(new Animation.AnimationListener() {
			// The final visibility is applied only once the slide finishes, so a slide-up stays
			// visible until it is out of view.
			public void onAnimationEnd(Animation animation) {
				if(visible){
					setVisibility(View.VISIBLE);
				}else{
					setVisibility(View.GONE);
				}
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationStart(Animation animation) {
				// Making the panel visible at the start is what lets a slide-in from GONE be seen.
				setVisibility(View.VISIBLE);
			}
		});
		startAnimation(animation);
	}
	
	/**
	 * The change is posted rather than applied directly, so it runs later on the looper of the
	 * thread that created this panel.
	 */
	public void show(boolean animated) {
		myVisibilityHandler.sendEmptyMessage(animated ? VisibilityAction.SHOW_ANIMATED : VisibilityAction.SHOW_INSTANTLY);
	}

	public void hide(boolean animated) {
		myVisibilityHandler.sendEmptyMessage(animated ? VisibilityAction.HIDE_ANIMATED : VisibilityAction.HIDE_INSTANTLY);
	}
	  
	private Handler myVisibilityHandler = new Handler() {
		@Override
		public void handleMessage(Message message) {
			switch (message.what) {
				case VisibilityAction.SHOW_INSTANTLY:
					setVisibility(View.VISIBLE);
					break;
				case VisibilityAction.HIDE_INSTANTLY:
					setVisibility(View.GONE);
					break;
				case VisibilityAction.HIDE_ANIMATED:
					move(false, false);
					break;
				case VisibilityAction.SHOW_ANIMATED:
					move(true, true);
					break;
			}
		}
	};
	
	/**
	 * Message codes for myVisibilityHandler; they only need to be distinct.
	 */
	private interface VisibilityAction {
		int SHOW_INSTANTLY = 1;
		int HIDE_INSTANTLY = 3;
		int HIDE_ANIMATED = 2;
		int SHOW_ANIMATED = 0;
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		// Only stores the value, so dragging does not step the volume on every move.
		currentProgress = progress;
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// step the music stream volume until it matches the seek bar position
		if ( currentProgress > mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC)){
			// For example, with progress 7 and volume 4, this raises the volume three times, with
			// flags 0 so no system volume UI appears.
			while(currentProgress > mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC))
				mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, 0);
		} else {
			while(currentProgress < mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC))
				mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, 0);
		}
		
	}
}
