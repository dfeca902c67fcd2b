/*
 * Shows previous, next and close buttons for moving through search results in the book. Each click
 * is passed as a named action to the ZLApplication singleton, and close also hides the panel right
 * away. updateStates enables each button from isActionEnabled for the same action name. show and
 * hide go through a Handler that either sets visibility directly or starts a 500 ms alpha fade.
 */
package com.zalratec.laputa.client.epub;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.zalratec.areader.R;

public class ControlPanelSearchResult extends LinearLayout
	implements View.OnClickListener {

	private final RelativeLayout myPlateLayout;

	private final Button mSearchBookContentPre;
	private final Button mSearchBookContentNext;
	private final Button mSearchBookContentClose;
	
	public ControlPanelSearchResult(Context context) {
		super(context);
		setFocusable(false);
		((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
			R.layout.control_panel, this, true);
		myPlateLayout = 
			(RelativeLayout)findViewById(R.id.tools_plate);
		mSearchBookContentPre=(Button) myPlateLayout.findViewById(R.id.SearchBookContentPre);
		mSearchBookContentClose=(Button) myPlateLayout.findViewById(R.id.SearchBookContentClose);
		mSearchBookContentNext=(Button) myPlateLayout.findViewById(R.id.SearchBookContentNext);
		mSearchBookContentPre.setOnClickListener(this);
		mSearchBookContentNext.setOnClickListener(this);
		mSearchBookContentClose.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// The action strings match those checked in updateStates, so a button's enabled state and
		// its click refer to one action.
		ZLApplication application = ZLApplication.Instance();
		switch(v.getId()){
			case R.id.SearchBookContentPre:
				application.doAction("findPrevious");
				break;
			case R.id.SearchBookContentClose:
				application.doAction("clearFindResults");
				hide(false);
				break;
			case R.id.SearchBookContentNext:
				application.doAction("findNext");
				break;
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Consumes every touch that reaches the panel, so taps between the buttons are not passed
		// on.
		return true;
	}
	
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
					// Fades out from full opacity to transparent.
					fade(View.GONE, 1.0f, 0.0f);
					break;
				case VisibilityAction.SHOW_ANIMATED:
					fade(View.VISIBLE, 0.0f, 1.0f);
					break;
			}
		}
	};

	private void fade(final int visibility, float fromAlpha, float toAlpha) {
		AlphaAnimation animation = new AlphaAnimation(fromAlpha, toAlpha);
		animation.setDuration(500);
		startAnimation(animation);
		// Visibility is set as soon as the animation starts, not when it ends.
		setVisibility(visibility);
	}

	public void updateStates() {
		final ZLApplication application = ZLApplication.Instance();
		mSearchBookContentPre.setEnabled(application.isActionEnabled("findPrevious"));
		mSearchBookContentClose.setEnabled(application.isActionEnabled("clearFindResults"));
		mSearchBookContentNext.setEnabled(application.isActionEnabled("findNext"));
	}
	
	@Override
	public boolean hasFocus(){
		// true if any of the three buttons holds focus; the layout's own focus is not checked.
		return mSearchBookContentPre.hasFocus()?true:
			(mSearchBookContentClose.hasFocus()?true:mSearchBookContentNext.hasFocus());
	}
	
	private interface VisibilityAction {
		int SHOW_INSTANTLY = 1;
		int HIDE_INSTANTLY = 3;
		int HIDE_ANIMATED = 2;
		int SHOW_ANIMATED = 0;
	}
}
