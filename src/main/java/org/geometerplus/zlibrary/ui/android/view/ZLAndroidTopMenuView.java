/*
 * Draws one row of top-menu buttons onto a parent widget's canvas and turns raw touch events into
 * clicks on them. refreshScreenOrientation splits the screen width into five equal columns for
 * hit-testing. onDrawTopMenu lays the buttons out by their drawable sizes and stores a widened
 * click rectangle on each. onTouchEvent records the button under ACTION_DOWN in
 * mPressedButtonIndex and isOnClick, then on ACTION_UP inside the menu strip clears every pressed
 * state and fires onClick only if the finger lifts in that same column.
 */
package org.geometerplus.zlibrary.ui.android.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.widget.Button;

import com.zalratec.laputa.client.epub.FBReader;
import com.zalratec.laputa.client.epub.ZLApplication;
import com.zalratec.laputa.util.BreakTextUtil;
import com.zalratec.laputa.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.geometerplus.fbreader.fbreader.FBView;

public class ZLAndroidTopMenuView {

	public static final int TOP_MENU_MARGIN_LEFT = BreakTextUtil.dipToPixel(16);// 左边距
	public static final int TOP_MENU_MARGIN_RIGHT = BreakTextUtil.dipToPixel(23);// 右边距
	public static final int TOP_MENU_MARTIN_TOP = BreakTextUtil.dipToPixel(0);// 紧贴屏幕顶部
	public static final int TOP_MENU_HEIGHT = BreakTextUtil.dipToPixel(46);// 高度
	public static final int TOP_MENU_WIDTH = BreakTextUtil.dipToPixel(44);
	
	/**
	 * Widens each stored click rectangle sideways; the touch handler below hit-tests by grid
	 * column, so these rectangles are read only through TopMenuBtn.isInRange.
	 */
	private static final int CLICK_RANGE = BreakTextUtil.dipToPixel(30);// 可点击区域左右各扩大30dp

	private int mScreenWidth = 0; // 屏幕宽度
	private int mScreenHeight = 0; // 屏幕高度

	private int mWidthPerButton = 0; // 每个按钮的点击范围宽度
	private int mHeightPerButton = 0; // 每个按钮的点击范围高度

	private final List<TopMenuBtn> mTopMenuBtns = new ArrayList<TopMenuBtn>();
	
	private final String TAG = ZLAndroidTopMenuView.class.getSimpleName();
	private final ZLAndroidWidget mParent;// 父控件
	
	private boolean isHide = false;
	private boolean isOnClick = false;// 是否已经发生onclick
	
	/**
	 * -1 means no press is recorded; ACTION_UP reads this button only when the lift point matches
	 * this index.
	 */
	private int mPressedButtonIndex = -1;// 最后一次pressed的button的index
	
	/**
	 * Hit-testing always uses five columns whatever the button count; a sixth button would map to
	 * row 1, whose top equals the full screen height.
	 */
	private final int COLUMN_NUM = 5;// 列数
	private final int LINE_NUM = 1;// 行数
	
	public ZLAndroidTopMenuView(ZLAndroidWidget parent) {
		mParent = parent;

		refreshScreenOrientation();
	}
	
	/**
	 * Call again after rotation so the column widths match; for example a width of 1080 gives 216
	 * px per column, so x=300 lies in column 1.
	 */
	public void refreshScreenOrientation() {
		//获得屏幕宽高
		DisplayMetrics dm = new DisplayMetrics();
		FBReader.Instance.getWindowManager().getDefaultDisplay().getMetrics(dm);
		mScreenWidth = dm.widthPixels;
		mScreenHeight = dm.heightPixels;
		
		// 计算每个按钮的点击范围宽高
		mWidthPerButton = mScreenWidth / COLUMN_NUM;
		mHeightPerButton = mScreenHeight / LINE_NUM;
	}
	
	/**
	 * The menu shows only when the current view's top margin equals MY_MARGIN_TOP_SHOW_MENU; any
	 * other margin hides it.
	 */
	public void refreshState() {
		final FBView fbview = (FBView) ZLApplication.Instance().getCurrentView();
		
		final int margin_top  = fbview.getTopMarginOption().getValue();
		if(margin_top == org.geometerplus.fbreader.fbreader.FBReader.MY_MARGIN_TOP_SHOW_MENU) {
			isHide = false;
		}else{
			isHide = true;
		}
	}
	
	public void addMenuBtn(TopMenuBtn menuBtn) {
		mTopMenuBtns.add(menuBtn);
	}

	public void hide() {
		isHide = true;
	}

	public void show() {
		isHide = false;
	}
	
	public boolean isVisible() {
		return !isHide;
	}

	public void onDrawTopMenu(Canvas canvas) {
		if(!isHide){
			Log.d(TAG,"onDrawTopBtn");
			int canvas_width = mParent.getWidth();
			int canvas_height = mParent.getHeight();
			int btn_nums = mTopMenuBtns.size();
			
			int btn_width = 0;
			
			// Sums the intrinsic widths so the leftover width can be split evenly into gaps
			// between buttons.
			for(int i=0;i<btn_nums;i++){
				TopMenuBtn btn = mTopMenuBtns.get(i);
				Drawable bg = btn.getBackground();
				btn_width += bg.getIntrinsicWidth();
			}
			
			int left = TOP_MENU_MARGIN_LEFT;
			int top = 0;
			int right = 0;
			int bottom = 0;
			Rect r = new Rect();
			
			// 计算每个按钮之间的空隙宽度
			int stroke = (canvas_width-btn_width-TOP_MENU_MARGIN_LEFT-TOP_MENU_MARGIN_RIGHT)/(btn_nums-1);
			
			// Needs at least two buttons, since the gap divides by the count minus one; for
			// example a 1080 px canvas, 300 px of icons and margins of 48 and 69 px over five
			// buttons gives gaps of (1080-300-48-69)/4 = 165.
			for(int i=0;i<btn_nums;i++){
				// A new Rect is needed for each button because setClickRange keeps the reference;
				// sharing one would leave every button with the last rectangle.
				Rect click_range = new Rect();
				TopMenuBtn btn = mTopMenuBtns.get(i);
				Drawable bg = btn.getBackground();
				int h = bg.getIntrinsicHeight();
				int w = bg.getIntrinsicWidth();
				Log.d(TAG,"topMenuHeight="+h+";topMenuWidth="+w);

				// 左右边界
				right = left + w;
					
				// 上下边界
				top = (TOP_MENU_HEIGHT-h)/2+TOP_MENU_MARTIN_TOP;
				// Icons are centred vertically in TOP_MENU_HEIGHT; with a 92 px height and a 60 px
				// icon, top is 16 and bottom is 76.
				bottom = top + h;
				
				r.set(left, top, right, bottom);
				bg.setBounds(r);
					
				bg.draw(canvas);
				
				/* 点击区域在图片区域基础上左右各扩大CLICK_RANGE */
				Log.d(TAG,"click range: left="+(left-CLICK_RANGE)+";top="+top+";right="+(right+CLICK_RANGE)+";bottom="+bottom);
				click_range.set(left-CLICK_RANGE, top, right+CLICK_RANGE, bottom);
				
				btn.setClickRange(click_range);
				left += w + stroke;
			}
		}
    }
	
	private void setLastPressedButtonIndex(int index){
		mPressedButtonIndex = index;
	}
	
	private int getLastPressedButtonIndex(){
		return mPressedButtonIndex;
	}
	
	private boolean isLastPressedButton(int index){
		return (index == mPressedButtonIndex);
	}
	
	 public boolean onTouchEvent(MotionEvent event) {
			int x = (int)event.getX();
			int y = (int)event.getY();
			Log.d(TAG,"x = "+x+" , y = "+y);
			
			if(isHide){
				// 无须处理触屏事件
			}else{
				// Only touches at or above the strip's bottom edge count as menu touches; below
				// it, a press in progress is cancelled.
				if( y <= TOP_MENU_MARTIN_TOP+TOP_MENU_HEIGHT ) {
				
					/* 1. 点击区域发ACTION_UP时改变按钮和panel的状态 */
					if(isOnClick&&event.getAction()==MotionEvent.ACTION_UP ) {
						int btn_nums = mTopMenuBtns.size();
						boolean isUpOnPressedButton = false;
						
						//TODO 这里暂时只是系统判断的available区域，但还没判断当前菜单是否暂时被隐藏了，或者禁用了。  
						for (int i = 0;i < btn_nums;i++) {
							// 更新按钮的状态
							final TopMenuBtn btn = mTopMenuBtns.get(i);
							final Drawable bg = btn.getBackground();
						    // An empty state set returns the drawable to its default, unpressed
						    // look.
						    final int [] state = new int [0];
						    bg.setState (state);
						    ((TopMenuBtn) btn).setPressed(false);
						    
						    // 判断是否在lastPressedButton区域抬起
						    if(isInLastPressedButtonRange(i, x, y)){
						    	isUpOnPressedButton = true;
						    }
						}
						
						if(isUpOnPressedButton){
						    // 回调click事件
						    final TopMenuBtn btn = mTopMenuBtns.get(getLastPressedButtonIndex());
						    btn.onClick();
						}

						isOnClick = false;
						setLastPressedButtonIndex(-1);
						// The lift is consumed even when no click fires.
						return true;// 抬手后可能对应其他区域而不只是topMenu之外的区域，所以touch需要消费
					}
					
					/* 2. 在此区域发生按下ACTION_DOWN，需要1.修改背景 2.设置按钮和panel状态  */
			    	if(event.getAction() == MotionEvent.ACTION_DOWN) {
			    		int btn_nums = mTopMenuBtns.size();
						
						for (int i = 0;i < btn_nums;i++) {
							TopMenuBtn btn = mTopMenuBtns.get(i);
							if( isInRange(i, x, y) ) {
								// 更换背景
								((TopMenuBtn) btn).setPressed(true);
								Drawable bg = btn.getBackground();
							    int [] state = {android.R.attr.state_pressed};
		    					bg.setState (state);
							    
							    isOnClick = true;
							    setLastPressedButtonIndex(i);
							    ((TopMenuBtn) btn).setPressed(true);
							    
								// 按键区域执行按键事件后，就不再执行panel区域按键事件
							    return true;// 按下需要消费
							}
						}
			      
			    	}
			    	
			    	// Reached for moves inside the strip, a down outside every column, or a lift
			    	// with no recorded press.
			    	return false;
		    	
				}else if( isOnClick ){// 只要曾经OnClick过，就要把所有按钮背景变为默认background
					Log.v(TAG,"Has move out top menu, And in onclick");
					final int btn_nums = mTopMenuBtns.size();
					
					for (int i = 0; i < btn_nums; i++) {
						final TopMenuBtn btn = mTopMenuBtns.get(i);
						final Drawable bg = btn.getBackground();
					    final int [] state = new int [0];
					    bg.setState (state);
					    ((TopMenuBtn) btn).setPressed(false);
					}
					
					isOnClick = false;
					
					return true;// 滑动中项需要消费
				}else{
					Log.v(TAG,"Has move out top menu, but NOT in onclick");
					
					return false;// 后续项需要不消费
				}
			}
			
			return false;// 隐藏时无需消费
	    }
	
	// 判断坐标是否落在按钮所在的网格区域内
	private boolean isInRange(int index,int x,int y){
		int col = index % COLUMN_NUM;// 当前按钮在第几列
		int row = index / COLUMN_NUM;// 当前按钮在第几行
		
		int left = col * mWidthPerButton;
		int right = left + mWidthPerButton;
		
		int top  = row * mHeightPerButton;
		int bottom = top + mHeightPerButton;
		
		boolean isInRange = false;
		
		if( (x>=left) && (x<=right) && (y>top) && (y<bottom) ){
			isInRange = true;
		}
		
		return isInRange;
	}
	
	/**
	 * Matches only the recorded pressed index, so lifting over a different column never clicks.
	 */
	private boolean isInLastPressedButtonRange(int index,int x,int y){
		boolean isInRange = false;
		
		if(isLastPressedButton(index)){
			isInRange = isInRange(index, x, y);
		}
		
		return isInRange;
	}
	
	/**
	 * The menu supplies this button's background drawable, listener and click rectangle, and calls
	 * its onClick directly from onTouchEvent.
	 */
	public static class TopMenuBtn extends Button{
		private OnClickListener mOnClickListener = null;
		private Rect mClickRect = null; // 点击区域
		
		public TopMenuBtn(Context context) {
			super(context);
			
			setDrawingCacheEnabled(true);
		}
		
		/**
		 * The listener is also kept here so that onClick() can call it itself.
		 */
		@Override
		public void setOnClickListener(OnClickListener l) {
			mOnClickListener = l;
			super.setOnClickListener(l);
		}

		public OnClickListener getOnClickListener(){
			return mOnClickListener;
		}
		
		public void onClick(){
			if(mOnClickListener != null){
				mOnClickListener.onClick(this);
			}
		}
		
		public void setClickRange(Rect range) {
			mClickRect = range;
		}
		
		/**
		 * Returns false until onDrawTopMenu has set a click rectangle.
		 */
		public boolean isInRange(int x, int y) {
			boolean inRange = false;
			if(null != mClickRect && mClickRect.contains(x, y)) {
				inRange = true;
			}
			return inRange;
		}
	}
}
