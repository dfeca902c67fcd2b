/*
 * Hosts tab activities as pages of one horizontal pager. addTab starts each activity through the
 * LocalActivityManager given to setup and appends its window, so tab index and page index stay the
 * same. The pager owns scrolling and touch handling and reports the page it settles on through
 * setCurrentTab, which resumes that tab's activity and notifies the listener. setup must come
 * before addTab, and clearAllTabs resets tabs, pages and activities together.
 */
package com.zalratec.laputa.client.view;

import android.app.LocalActivityManager;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.List;

/**
 * A tab host in the manner of android.widget.TabHost whose tabs are activities started through a
 * LocalActivityManager. Their windows lie side by side in a horizontal pager, so the user turns
 * from one tab to the next by dragging. The host makes its own pager, with id
 * android.R.id.tabcontent.
 */
public class ScrollableTabHost extends FrameLayout {

	public interface OnTabChangeListener {
		void onTabChanged(String tabId);
	}

	/**
	 * Kept in step with the pager's children, so entry i describes page i.
	 */
	private final List<TabSpec> mTabSpecs = new ArrayList<TabSpec>();
	private final Pager mPager;
	private LocalActivityManager mLocalActivityManager;
	private OnTabChangeListener mOnTabChangeListener;
	/**
	 * Holds -1 while there are no tabs.
	 */
	private int mCurrentTab = -1;

	public ScrollableTabHost(Context context) {
		this(context, null);
	}

	public ScrollableTabHost(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPager = new Pager(context);
		mPager.setId(android.R.id.tabcontent);
		addView(mPager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setup(LocalActivityManager activityGroup) {
		mLocalActivityManager = activityGroup;
	}

	public TabSpec newTabSpec(String tag) {
		return new TabSpec(tag);
	}

	/**
	 * Starts the tab's activity and adds its window as the last page. The first tab added becomes
	 * the current one without a call to the listener.
	 */
	public void addTab(TabSpec tabSpec) {
		if (mLocalActivityManager == null) {
			throw new IllegalStateException(
					"Did you forget to call 'public void setup(LocalActivityManager activityGroup)'?");
		}
		Window w = mLocalActivityManager.startActivity(tabSpec.mTag, tabSpec.mIntent);
		// The activity's decor view itself becomes the page; it is made visible and focusable, and
		// focus is offered to its children before itself.
		View page = w.getDecorView();
		page.setVisibility(View.VISIBLE);
		page.setFocusableInTouchMode(true);
		((ViewGroup) page).setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
		mTabSpecs.add(tabSpec);
		mPager.addView(page);
		// Only the first tab sets the index; later tabs leave the current page alone.
		if (mCurrentTab == -1) {
			mCurrentTab = 0;
		}
	}

	public void clearAllTabs() {
		mPager.removeAllViews();
		mTabSpecs.clear();
		if (mLocalActivityManager != null) {
			mLocalActivityManager.removeAllActivities();
		}
		mCurrentTab = -1;
	}

	public int getCurrentTab() {
		return mCurrentTab;
	}

	public View getCurrentView() {
		return mCurrentTab < 0 ? null : mPager.getChildAt(mCurrentTab);
	}

	public Pager getTabContentView() {
		return mPager;
	}

	public void setOnTabChangedListener(OnTabChangeListener l) {
		mOnTabChangeListener = l;
	}

	/**
	 * Makes the tab's activity the resumed one of the group (each addTab leaves the last added one
	 * resumed) and tells the listener when the page changed. The pager calls this when it is sent
	 * to a page.
	 */
	private void setCurrentTab(int index) {
		if (index < 0 || index >= mTabSpecs.size()) {
			return;
		}
		TabSpec spec = mTabSpecs.get(index);
		// Turning to a tab whose activity is already the group's current one skips the start.
		if (!spec.mTag.equals(mLocalActivityManager.getCurrentId())) {
			mLocalActivityManager.startActivity(spec.mTag, spec.mIntent);
		}
		// The listener hears only real changes, so the first tab, set silently by addTab, produces
		// no call when it is shown.
		if (index != mCurrentTab) {
			mCurrentTab = index;
			if (mOnTabChangeListener != null) {
				mOnTabChangeListener.onTabChanged(spec.mTag);
			}
		}
	}

	private ScrollListener getScrollListener(int index) {
		// An out-of-range index, such as -1 with no tabs, gives no listener, and the pager treats
		// that as allowed.
		return index >= 0 && index < mTabSpecs.size() ? mTabSpecs.get(index).mScrollListener : null;
	}

	public class TabSpec {
		private final String mTag;
		private Intent mIntent;
		private ScrollListener mScrollListener;

		private TabSpec(String tag) {
			mTag = tag;
		}

		/** The pages have no tab bar, so the label is not shown. */
		public TabSpec setIndicator(CharSequence label) {
			return this;
		}

		public TabSpec setContent(Intent intent) {
			mIntent = intent;
			return this;
		}

		/** Decides where on this tab's page a horizontal drag may turn the page. */
		public TabSpec setScrollListener(ScrollListener listener) {
			mScrollListener = listener;
			return this;
		}
	}

	/**
	 * Lays the pages side by side, each as large as the pager, and shows one at a time. A drag
	 * turns the page by following the finger; on release it settles on the nearest page, or on the
	 * next one in the direction of a fast fling. Asking for a page that isn't there does nothing.
	 */
	public class Pager extends ViewGroup {
		/**
		 * Measured in pixels per second, as computeCurrentVelocity(1000) reports them.
		 */
		private static final int SNAP_VELOCITY = 600;
		private static final int FLING_DURATION = 400;

		private final Scroller mScroller;
		private final int mTouchSlop;
		private VelocityTracker mVelocityTracker;
		private boolean mDragging;
		private float mDownX, mDownY, mLastX;
		/** Page to show once the pager has a width. */
		private int mPendingPage = -1;

		Pager(Context context) {
			super(context);
			mScroller = new Scroller(context);
			mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		}

		/** Shows the page at once. */
		public void showPage(int page) {
			if (page < 0 || page >= getChildCount()) {
				return;
			}
			mScroller.forceFinished(true);
			// Before the first layout the width is 0 and page * width would scroll to 0, so the
			// page is kept for onLayout.
			if (getWidth() == 0) {
				mPendingPage = page;
			} else {
				scrollTo(page * getWidth(), 0);
			}
			setCurrentTab(page);
		}

		/** Scrolls to the page with an animation. */
		public void flingToPage(int page) {
			if (page < 0 || page >= getChildCount()) {
				return;
			}
			if (getWidth() == 0) {
				showPage(page);
				return;
			}
			// Distance left to the target: width 480, page 2 and scroll 700 give 260.
			int dx = page * getWidth() - getScrollX();
			mScroller.forceFinished(true);
			mScroller.startScroll(getScrollX(), 0, dx, 0, FLING_DURATION);
			invalidate();
			setCurrentTab(page);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			int width = MeasureSpec.getSize(widthMeasureSpec);
			int height = MeasureSpec.getSize(heightMeasureSpec);
			setMeasuredDimension(width, height);
			int w = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
			int h = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
			for (int i = 0; i < getChildCount(); i++) {
				getChildAt(i).measure(w, h);
			}
		}

		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) {
			int width = r - l;
			for (int i = 0; i < getChildCount(); i++) {
				// Page i spans i widths to i + 1 widths; with width 480, page 2 lies at 960 to
				// 1440.
				getChildAt(i).layout(i * width, 0, (i + 1) * width, b - t);
			}
			// mCurrentTab is -1 with no tabs, hence the floor of 0.
			int page = mPendingPage >= 0 ? mPendingPage : Math.max(mCurrentTab, 0);
			mPendingPage = -1;
			// A running animation or drag owns the scroll position, so layout does not snap it.
			if (mScroller.isFinished() && !mDragging) {
				scrollTo(page * width, 0);
			}
		}

		@Override
		public void computeScroll() {
			if (mScroller.computeScrollOffset()) {
				scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
				postInvalidate();
			}
		}

		@Override
		public boolean onInterceptTouchEvent(MotionEvent ev) {
			switch (ev.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				mDownX = mLastX = ev.getX();
				mDownY = ev.getY();
				// A down during an unfinished animation catches the page at once.
				mDragging = !mScroller.isFinished();
				break;
			case MotionEvent.ACTION_MOVE:
				startDragIfAllowed(ev);
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				mDragging = false;
				break;
			}
			// Children get the events until a drag starts; from then on the pager takes them.
			return mDragging;
		}

		@Override
		public boolean onTouchEvent(MotionEvent ev) {
			if (mVelocityTracker == null) {
				mVelocityTracker = VelocityTracker.obtain();
			}
			mVelocityTracker.addMovement(ev);
			switch (ev.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				mScroller.forceFinished(true);
				mDownX = mLastX = ev.getX();
				mDownY = ev.getY();
				break;
			case MotionEvent.ACTION_MOVE:
				if (!startDragIfAllowed(ev)) {
					break;
				}
				// Scrolling is clamped to the first and last page: three pages of 480 allow 0 to
				// 960.
				int max = Math.max(0, (getChildCount() - 1) * getWidth());
				// Moving the finger left by 30 px scrolls right by 30.
				int x = getScrollX() + (int) (mLastX - ev.getX());
				scrollTo(Math.max(0, Math.min(max, x)), 0);
				mLastX = ev.getX();
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (!mDragging) {
					break;
				}
				mVelocityTracker.computeCurrentVelocity(1000);
				float velocity = mVelocityTracker.getXVelocity();
				// A floor of 1 avoids division by zero before layout.
				int width = Math.max(1, getWidth());
				// Picks the nearest page: scroll 700 at width 480 gives (700 + 240) / 480 = 1.
				int page = (getScrollX() + width / 2) / width;
				// A fast fling overrides the nearest page only when the scroll is already past the
				// current page in that direction: with current page 1, scroll 420 and velocity
				// 900, the pager goes to page 0 though page 1 is nearest.
				if (velocity > SNAP_VELOCITY && getScrollX() < mCurrentTab * width) {
					page = mCurrentTab - 1;
				} else if (velocity < -SNAP_VELOCITY && getScrollX() > mCurrentTab * width) {
					page = mCurrentTab + 1;
				}
				flingToPage(Math.max(0, Math.min(getChildCount() - 1, page)));
				mDragging = false;
				break;
			}
			int action = ev.getAction() & MotionEvent.ACTION_MASK;
			// The tracker is released at the end of every gesture and obtained again on the next
			// one.
			if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
				mVelocityTracker.recycle();
				mVelocityTracker = null;
			}
			return true;
		}

		/**
		 * Starts a drag once the finger has moved sideways past the touch slop, more across than
		 * down, and the current page's ScrollListener allows it. Returns whether a drag is on.
		 */
		private boolean startDragIfAllowed(MotionEvent ev) {
			float dx = Math.abs(ev.getX() - mDownX);
			float dy = Math.abs(ev.getY() - mDownY);
			if (!mDragging && dx > mTouchSlop && dx > dy && getChildCount() > 1) {
				ScrollListener l = getScrollListener(mCurrentTab);
				// The listener is asked once per drag; a refusal leaves mDragging false, so later
				// moves of the same gesture ask again.
				mDragging = l == null || l.canScroll((int) ev.getX(), (int) ev.getY(),
						(int) mDownX, (int) mDownY);
				// Restarting from the current x keeps the page from jumping by the slop already
				// moved.
				mLastX = ev.getX();
			}
			return mDragging;
		}
	}
}
