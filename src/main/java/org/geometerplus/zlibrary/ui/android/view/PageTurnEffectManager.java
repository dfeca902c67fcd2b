/*
 * Drives a page-turn animation. applyAnimation takes the release point, decides whether the page
 * drops back or completes the turn, picks a destination edge, and through onPrepareAnim fixes the
 * distance, duration and start time. animate is then polled once per frame and writes the current
 * point into the caller's PointF until the duration runs out. All of this state lives in instance
 * fields, so applyAnimation must run before animate, and each new call restarts the animation from
 * the new point.
 */
package org.geometerplus.zlibrary.ui.android.view;

import android.graphics.PointF;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

public class PageTurnEffectManager {
	
	private Interpolator mInterpolator = new LinearInterpolator();
	private static final long MAX_ANIM_DURATION = 640;
	private static final int MAX_Y_IN_AUTO_ANIM = 50;
	private PointF mDestPoint = new PointF();
	private PointF mTabPoint = new PointF();
	private long mDuration;
	private float mDistanceX;
	private float mDistanceY;
	private long mStartTime;
	private boolean mDrawDouble;
	private boolean mIsFromLeft;
	private boolean mIsFromUp;
	private boolean mAutoCalculateY;
	/**
	 * Horizontal span of the turn: the view width in two-page mode, or twice it otherwise.
	 * autoCalculateY shapes its curve from it.
	 */
	private int mTotalX;
	private boolean mDropBack;
	
	public boolean isDropBack() {
		return mDropBack;
	}
	
	/**
	 * True when the release is too close to the page's own side to finish the turn; a cancel or a
	 * layout value outside 0 to 3 gives false. Example: width 800 in two-page mode gives bound
	 * 200, so division 0 with x 150 drops back, while x 300 goes on.
	 */
	private boolean dropBack(PointF fPoint, byte layoutDescription, int viewWidth, boolean doubleSide, boolean isCancel) {
		boolean result = false;
		if (!isCancel){
			int bound = (doubleSide?viewWidth/4:viewWidth/2);
			float x = fPoint.x;
			switch (layoutDescription) {
			case 0:
			case 2:
				if (x>bound){
					result = false;
				}else{
					result = true;
				}
				break;
			case 1:
			case 3:
				if (x<viewWidth - bound){
					result = false;
				}else{
					result = true;
				}
				break;
			}
		}
		return result;
	}
	
	public void applyAnimation(PointF currentPoint,byte division,boolean drawDouble,int viewWidth,int viewHeight,boolean isCancel) {
		
		mTabPoint.x = currentPoint.x;
		mTabPoint.y = currentPoint.y;
		
		PointF destPoint = mDestPoint;

		final boolean dropBack = dropBack(currentPoint, division, viewWidth, drawDouble, isCancel);
		
		mDropBack = dropBack;
		mDrawDouble = drawDouble;
		// Divisions 0 and 2 count as starting from the left, and 0 and 1 as starting from the top;
		// the top pair ends at y 0 and the bottom pair at viewHeight.
		mIsFromLeft = division == 2 || division == 0;
		mIsFromUp = division == 1 || division == 0;
		
		// Dropping back returns to the starting side's edge, and finishing goes to the far edge.
		// In single-page mode that far edge lies a full width outside the view, at 2 * viewWidth
		// or -viewWidth.
		if (drawDouble){
			mTotalX = viewWidth;
			switch (division) {
				case 0:
				if (dropBack){
					destPoint.x = 0;
					destPoint.y = 0;
				}else{
					destPoint.x = viewWidth;
					destPoint.y = 0;
				}
					break;
				case 1:
				if (dropBack){
					destPoint.y = 0;
					destPoint.x = viewWidth;
				}else{
					destPoint.x = 0;
					destPoint.y = 0;
				}
					break;
				case 2:
				if (dropBack){
					destPoint.x = 0;
					destPoint.y = viewHeight;
				}else{
					destPoint.x = viewWidth;
					destPoint.y = viewHeight;
				}
					break;
				case 3:
				if (dropBack){
					destPoint.x = viewWidth;
					destPoint.y = viewHeight;
				}else{
					destPoint.x = 0;
					destPoint.y = viewHeight;
				}
					break;
			}
		}else{
			mTotalX = viewWidth * 2;
			switch (division) {
				case 0:
				if (dropBack){
					destPoint.y = 0;
					destPoint.x = 0;
				}else{
					destPoint.x = viewWidth * 2;
					destPoint.y = 0;
				}
					break;
				case 1:
				if (dropBack){
					destPoint.x = viewWidth;
					destPoint.y = 0;
				}else{
					destPoint.x = -viewWidth;
					destPoint.y = 0;
				}
					break;
				case 2:
				if (dropBack){
					destPoint.x = 0;
					destPoint.y = viewHeight;
				}else{
					destPoint.x = viewWidth * 2;
					destPoint.y = viewHeight;
				}
					break;
				case 3:
				if (dropBack){
					destPoint.x = viewWidth;
					destPoint.y = viewHeight;
				}else{
					destPoint.x = -viewWidth;
					destPoint.y = viewHeight;
				}
					break;
			}
		}
		onPrepareAnim(drawDouble,viewWidth,viewHeight,isCancel);
	}
	
	private void onPrepareAnim(boolean drawDouble,int viewWidth,int viewHeight,boolean isCancel) {
		
		final float dy = mDestPoint.y - mTabPoint.y;
		final float dx = mDestPoint.x - mTabPoint.x;
		
		int totalX = drawDouble?viewWidth:viewWidth*2;
		int totalY = viewHeight;
		
		final float vx = Math.abs(dx)/totalX;
		final float vy = Math.abs(dy)/totalY;
		
		// Scales 640 ms by the larger share of the span still to cover. Example: a single page of
		// width 480 gives totalX 960, so moving 480 in x with little change in y gives 0.5, which
		// is 320 ms.
		final long rate = (long) (Math.max(vx, vy) * MAX_ANIM_DURATION);
		
		mDuration = rate;
		mDistanceX = dx;
		mDistanceY = dy;
		mAutoCalculateY = isCancel;
		mStartTime = System.currentTimeMillis();
	}
	
	
	public boolean animate(PointF toSet) {
		final long duration = mDuration;
		long timePassed = System.currentTimeMillis() - mStartTime;
		final float dt = timePassed/(float)duration;
		// Once the duration has passed, nothing is written and false tells the caller to stop;
		// toSet keeps the last point set.
		final boolean result = !(dt >= 1.0f);
		if (result) {
			final float u= mInterpolator.getInterpolation(dt);
			toSet.x = mTabPoint.x+mDistanceX * u;
			if (mAutoCalculateY) {
				autoCalculateY(toSet);
			} else {
				toSet.y = mTabPoint.y + mDistanceY * u;
			}
		}
		return result;
	}
	
	/**
	 * In cancel mode, y ignores the destination and instead bows away from the start point:
	 * downward for top divisions and upward for bottom ones. In two-page mode the bow peaks at 25
	 * mid-span; with totalX 800, x 400 gives 25 and x 0 gives 0. In single-page mode it peaks at
	 * 50, at x equal to the view width for turns from the left and at x 0 for turns from the
	 * right.
	 */
	private void autoCalculateY(PointF toSet) {
		final PointF tabPoint = mTabPoint;
		int yDirection = mIsFromUp?1:-1;
		if (mDrawDouble){
			int totalX = mTotalX;
			double maxY = 25.0;
			double a = -4 * maxY / Math.pow(totalX, 2);
			toSet.y = tabPoint.y + yDirection * (float)(maxY + a * Math.pow(toSet.x - totalX/2, 2)); // parabola peaking at maxY in the middle of totalX
		}else{
			int totalX = mTotalX/2;
			double maxY = 50.0;
			double a = -maxY / Math.pow(totalX, 2);
			if (mIsFromLeft){
				toSet.y = tabPoint.y  + yDirection*(float)(maxY + a * Math.pow(toSet.x - totalX, 2));
			}else{
				toSet.y = tabPoint.y  + yDirection*(float)(maxY + a * Math.pow(toSet.x ,2));
			}
		}
	}
	

	
}
