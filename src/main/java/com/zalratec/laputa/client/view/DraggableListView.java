package com.zalratec.laputa.client.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

/**
 * A list whose rows can be dragged to a new place by their handle, the view with the id given to
 * setDragViewId. While a row is dragged its picture follows the finger over the list, and the list
 * scrolls when the finger nears its top or bottom edge. On release the DropListener gets the row's
 * old and new position. Rows are never removed by a gesture (RemoveMode has only NONE).
 */
public class DraggableListView extends ListView {

	public interface DropListener {
		void drop(int from, int to);
	}

	public interface RemoveListener {
		void remove(int which);
	}

	public enum RemoveMode {
		NONE
	}

	private int mDragViewId;
	private DropListener mDropListener;

	private final Paint mDragPaint = new Paint();
	private Bitmap mDragBitmap;
	private View mDraggedRow;
	private int mDragFrom = INVALID_POSITION;
	/** Finger height over the dragged row's top. */
	private int mGrabY;
	private int mTouchY;

	public DraggableListView(Context context) {
		super(context);
		mDragPaint.setAlpha(0xB0);
	}

	public DraggableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mDragPaint.setAlpha(0xB0);
	}

	public void setDragViewId(int id) {
		mDragViewId = id;
	}

	public void setDropListener(DropListener l) {
		mDropListener = l;
	}

	/** No row is removed by a gesture, so the listener is not kept. */
	public void setRemoveListener(RemoveListener l) {
	}

	/** NONE is the only mode. */
	public void setRemoveMode(RemoveMode mode) {
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN && startDrag((int) ev.getX(), (int) ev.getY())) {
			return true;
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mDragBitmap == null) {
			return super.onTouchEvent(ev);
		}
		mTouchY = (int) ev.getY();
		switch (ev.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_MOVE:
			int edge = getHeight() / 6;
			if (mTouchY < edge) {
				smoothScrollBy(-edge / 2, 50);
			} else if (mTouchY > getHeight() - edge) {
				smoothScrollBy(edge / 2, 50);
			}
			invalidate();
			break;
		case MotionEvent.ACTION_UP:
			int from = mDragFrom;
			stopDrag();
			int to = dropPosition();
			if (mDropListener != null) {
				mDropListener.drop(from, to);
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			stopDrag();
			break;
		}
		return true;
	}

	/**
	 * Starts a drag when (x, y) falls on the handle of a row; the row is hidden and its picture
	 * drawn in its place until the drag ends.
	 */
	private boolean startDrag(int x, int y) {
		int position = pointToPosition(x, y);
		if (position == INVALID_POSITION || mDragViewId == 0) {
			return false;
		}
		View row = getChildAt(position - getFirstVisiblePosition());
		View handle = row == null ? null : row.findViewById(mDragViewId);
		if (handle == null || handle.getVisibility() != View.VISIBLE) {
			return false;
		}
		Rect r = new Rect();
		handle.getHitRect(r);
		for (View p = (View) handle.getParent(); p != row && p != null; p = (View) p.getParent()) {
			r.offset(p.getLeft(), p.getTop());
		}
		if (!r.contains(x - row.getLeft(), y - row.getTop())) {
			return false;
		}
		mDragBitmap = Bitmap.createBitmap(row.getWidth(), row.getHeight(), Bitmap.Config.ARGB_8888);
		row.draw(new Canvas(mDragBitmap));
		mDraggedRow = row;
		row.setVisibility(View.INVISIBLE);
		mDragFrom = position;
		mGrabY = y - row.getTop();
		mTouchY = y;
		invalidate();
		return true;
	}

	/** The row under the finger; above or below all rows gives the first or last visible one. */
	private int dropPosition() {
		int y = Math.max(0, Math.min(getHeight() - 1, mTouchY));
		int position = pointToPosition(getWidth() / 2, y);
		if (position == INVALID_POSITION) {
			position = y < getHeight() / 2 ? getFirstVisiblePosition() : getLastVisiblePosition();
		}
		return position;
	}

	private void stopDrag() {
		if (mDraggedRow != null) {
			mDraggedRow.setVisibility(View.VISIBLE);
			mDraggedRow = null;
		}
		if (mDragBitmap != null) {
			mDragBitmap.recycle();
			mDragBitmap = null;
		}
		mDragFrom = INVALID_POSITION;
		invalidate();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (mDragBitmap != null) {
			canvas.drawBitmap(mDragBitmap, 0, mTouchY - mGrabY, mDragPaint);
		}
	}
}
