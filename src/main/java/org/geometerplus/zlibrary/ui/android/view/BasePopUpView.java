package org.geometerplus.zlibrary.ui.android.view;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * A class extends the {@code ViewGroup} to add features below:</br>
 * <li> 1. determined the layout position with the start cursor position and end cursor position.</li>
 * <li> 2. decide whether the popup goes above or below the cursors</li>
 * <li> 3. ensure popup on the screen
 */
public class BasePopUpView extends ViewGroup {

    /** cursor's top bottom padding with popup **/
    static final int BOTTOM_CURSOR_OFFSET = 15;
    /** a magic number, cause cursor draw in the dispatchDraw stage so the bottom of popup must reservation **/
    static final int BOTTOM_GAP_HEIGHT = 15;

    /** start cursor  position **/
    private Point mStartPoint;
    /** end cursor position **/
    private Point mEndPoint;
    /** determined which point the popup view draw on **/
    protected Point mDrawPoint = new Point();
    /** record whether the cursor arrow is drawn above the popup **/
    protected boolean mDrawTopCursor = false;

    public BasePopUpView(Context context) {
        super(context);
    }

    public BasePopUpView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BasePopUpView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * set cursor position
     * @param start  start cursor position
     * @param end    end cursor position
     */
    public void setCursorPos(Point start, Point end) {
        mStartPoint = start;
        mEndPoint = end;
        requestLayout();    //relayout when position updated
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        measureChildren(widthMeasureSpec, heightMeasureSpec);    // just one child view
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // setCursorPos must run before the first layout, because both cursor points are read here,
        // and the popup child must already be added.
        View child = getChildAt(0);                                 //only one child view
        int childHeight = child.getMeasuredHeight();                //set in onMeasure
        int childWidth = child.getMeasuredWidth();
        int viewHeight = getHeight();
        int viewWidth = getWidth();

        // The default is to sit above the start cursor, with the popup's bottom edge on the
        // cursor's y. A negative top means it would leave the view, so the end cursor is tried
        // instead.
        int oTop = mStartPoint.y - childHeight;         // beginning position draw on the top
        if (oTop < 0) {                                                     // draw on the bottom

            // For example, end y 300, child 100 and gap 15 give 415. In a 400-high view the popup
            // goes above the end cursor instead.
            int aBottom = mEndPoint.y + childHeight + BOTTOM_GAP_HEIGHT;    // reserved position at bottom
            mDrawPoint.set(mEndPoint.x, mEndPoint.y);
            if (aBottom > viewHeight) {                                 // not enough room below, place above the end cursor

                mDrawTopCursor = false;
                // If there is room neither above the start nor below the end, this top can still
                // be negative. It is not clamped.
                oTop = mEndPoint.y - childHeight;

            } else {                                                    // apply draw on bottom

                // The arrow is drawn on the popup's top edge, pointing up at the end cursor.
                // mDrawPoint is moved to the popup's top so the arrow starts there.
                mDrawTopCursor = true;
                oTop = mEndPoint.y + BOTTOM_CURSOR_OFFSET;
                mDrawPoint.y += BOTTOM_CURSOR_OFFSET;                   // add the popup and cursor distance
                mDrawPoint.x -= BOTTOM_CURSOR_OFFSET;                   // shift the arrow left by the same offset
            }

        } else {                                                            // draw on the top

            mDrawTopCursor = false;
            mDrawPoint.set(mStartPoint.x, mStartPoint.y);
        }

        // The popup is centred on the arrow point and then clamped to the view. For example, x 20
        // and width 200 give -80, which becomes 0. If the child is wider than the view, the right
        // clamp gives a negative left.
        int oLeft = mDrawPoint.x - childWidth / 2;              // set the origin left position
        if (oLeft < 0) {                                        // left than 0, no room to draw

            oLeft = 0;
        } else if (oLeft + childWidth > viewWidth) {            // no enough space on the right

            oLeft = viewWidth - childWidth;
        }

        //  now layout the child view onto
        child.layout(oLeft, oTop, oLeft + childWidth, oTop + childHeight);
    }
}
