/*
 * Shows a pop-up menu of five buttons (copy, dict, note, search and tts), inflated from
 * selection_option_menu and added as the single child that BasePopUpView positions around the
 * cursors. After layout, dispatchDraw paints an arrow at the point the base layout chose, either
 * above or below the menu. Callers attach touch listeners through the setters and forward events
 * to onTouchView, which switches a button's label color and icon background between pressed and
 * normal using maps filled once in init. setCursorPos must be called before the first layout,
 * since the base onLayout reads both cursor points.
 */
package org.geometerplus.zlibrary.ui.android.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;

import org.geometerplus.zlibrary.ui.android.R;

public class SelectionMenuView extends BasePopUpView {

    private static final String TAG = "SelectionMenuView";

    /**
     * Root of the inflated layout and the only child, which the base class measures and places.
     */
    private View mBtnContainer;
    private LinearLayout mBtnCopy;
    private LinearLayout mBtnDict;
    private LinearLayout mBtnNote;
    private LinearLayout mBtnSearch;
    private LinearLayout mBtnTts;
    /**
     * The top arrow is drawn when the menu sits below the cursor, and the bottom arrow when it
     * sits above.
     */
    private Drawable mBmpTopCursor;
    private Drawable mBmpBottomCursor;
    /**
     * Both arrows are sized by the top arrow's intrinsic size.
     */
    private int mCursorWidth;
    private int mCursorHeight;
    private Rect mCursorRect;
    /**
     * Two fixed masks. ANDing one with a button's hashCode (an Integer's hashCode is its value)
     * gives the mDrawableMap key for that button's pressed or normal icon.
     */
    private Integer mPressed = 0xf0f0f0f0;
    private Integer mNotPressed = 0x0f0f0f0f;
    /**
     * For each button, its label and icon views, which are child 1 and child 0 of its layout.
     */
    private HashMap<LinearLayout, TextView> mTxtMap;
    private HashMap<LinearLayout, ImageView> mImgMap;
    private HashMap<Integer, Drawable> mDrawableMap;

    public SelectionMenuView(Context context) {
        super(context);
        init(context);
    }

    public SelectionMenuView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public SelectionMenuView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Each button layout in selection_option_menu must hold an ImageView at index 0 and a TextView
     * at index 1, or the casts below throw.
     */
    private void init(Context context) {

        LayoutInflater layoutInflater = LayoutInflater.from(context);
        View view = layoutInflater.inflate(R.layout.selection_option_menu, null);

        mBtnCopy = (LinearLayout) view.findViewById(R.id.btn_copy);
        mBtnDict = (LinearLayout) view.findViewById(R.id.btn_dict);
        mBtnNote = (LinearLayout) view.findViewById(R.id.btn_note);
        mBtnSearch = (LinearLayout) view.findViewById(R.id.btn_search);
        mBtnTts = (LinearLayout) view.findViewById(R.id.btn_tts);

        TextView textCopy = (TextView) mBtnCopy.getChildAt(1);
        TextView textDict = (TextView) mBtnDict.getChildAt(1);
        TextView textNote = (TextView) mBtnNote.getChildAt(1);
        TextView textSearch = (TextView) mBtnSearch.getChildAt(1);
        TextView textTTs = (TextView) mBtnTts.getChildAt(1);

        ImageView imgCopy = (ImageView) mBtnCopy.getChildAt(0);
        ImageView imgDict = (ImageView) mBtnDict.getChildAt(0);
        ImageView imgNote = (ImageView) mBtnNote.getChildAt(0);
        ImageView imgSearch = (ImageView) mBtnSearch.getChildAt(0);
        ImageView imgTTs = (ImageView) mBtnTts.getChildAt(0);

        Resources resources = context.getResources();
        Drawable copyNotPressed = resources.getDrawable(R.drawable.btn_copy_normal);
        Drawable dictNotPressed = resources.getDrawable(R.drawable.btn_dictionary_normal);
        Drawable noteNotPressed = resources.getDrawable(R.drawable.btn_note_normal);
        Drawable searchNotPressed = resources.getDrawable(R.drawable.btn_search_normal);
        Drawable ttsNotPressed = resources.getDrawable(R.drawable.btn_tts_normal);

        Drawable copyPressed = resources.getDrawable(R.drawable.btn_copy_pressed);
        Drawable dictPressed = resources.getDrawable(R.drawable.btn_dictionary_pressed);
        Drawable notePressed = resources.getDrawable(R.drawable.btn_note_pressed);
        Drawable searchPressed = resources.getDrawable(R.drawable.btn_search_pressed);
        Drawable ttsPressed = resources.getDrawable(R.drawable.btn_tts_pressed);

        mTxtMap = new HashMap<LinearLayout, TextView>();
        mImgMap = new HashMap<LinearLayout, ImageView>();
        mDrawableMap = new HashMap<Integer, Drawable>();

        mTxtMap.put(mBtnCopy, textCopy);
        mTxtMap.put(mBtnDict, textDict);
        mTxtMap.put(mBtnNote, textNote);
        mTxtMap.put(mBtnSearch, textSearch);
        mTxtMap.put(mBtnTts, textTTs);

        mImgMap.put(mBtnCopy, imgCopy);
        mImgMap.put(mBtnDict, imgDict);
        mImgMap.put(mBtnNote, imgNote);
        mImgMap.put(mBtnSearch, imgSearch);
        mImgMap.put(mBtnTts, imgTTs);

        // onTouchDownAndMove and resetColor build their keys the same way, so their lookups find
        // these drawables.
        mDrawableMap.put(mBtnCopy.hashCode() & mPressed.hashCode(), copyPressed);
        mDrawableMap.put(mBtnDict.hashCode() & mPressed.hashCode(), dictPressed);
        mDrawableMap.put(mBtnNote.hashCode() & mPressed.hashCode(), notePressed);
        mDrawableMap.put(mBtnSearch.hashCode() & mPressed.hashCode(), searchPressed);
        mDrawableMap.put(mBtnTts.hashCode() & mPressed.hashCode(), ttsPressed);

        mDrawableMap.put(mBtnCopy.hashCode() & mNotPressed.hashCode(), copyNotPressed);
        mDrawableMap.put(mBtnDict.hashCode() & mNotPressed.hashCode(), dictNotPressed);
        mDrawableMap.put(mBtnNote.hashCode() & mNotPressed.hashCode(), noteNotPressed);
        mDrawableMap.put(mBtnSearch.hashCode() & mNotPressed.hashCode(), searchNotPressed);
        mDrawableMap.put(mBtnTts.hashCode() & mNotPressed.hashCode(), ttsNotPressed);
        mBtnContainer = view;

        mBmpTopCursor = context.getResources().getDrawable(R.drawable.top_arrow);
        mBmpBottomCursor = context.getResources().getDrawable(R.drawable.bottom_arrow);

        mCursorRect = new Rect();
        mCursorWidth = mBmpTopCursor.getIntrinsicWidth();
        mCursorHeight = mBmpTopCursor.getIntrinsicHeight();

        // Wrap-content params let measureChildren in the base class size the menu to its content;
        // this child is the getChildAt(0) that the base onLayout positions.
        addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Each setter attaches a touch listener, not a click listener; to get the pressed look, the
     * listener must pass its events on to onTouchView.
     */
    public void setOnTtsTouchListener(View.OnTouchListener onTouchListener) {
        mBtnTts.setOnTouchListener(onTouchListener);
    }

    public void setOnDickClickListener(View.OnTouchListener onTouchListener) {
        mBtnDict.setOnTouchListener(onTouchListener);
    }

    public void setOnNoteClickListener(View.OnTouchListener onTouchListener) {
        mBtnNote.setOnTouchListener(onTouchListener);
    }

    public void setOnSearchClickListener(View.OnTouchListener onTouchListener) {
        mBtnSearch.setOnTouchListener(onTouchListener);
    }

    public void setOnCopyTouchListener(View.OnTouchListener onTouchListener) {
        mBtnCopy.setOnTouchListener(onTouchListener);
    }

    /**
     * Only one of the five buttons should be passed here: another LinearLayout finds no entry in
     * the maps, and any view that is not a LinearLayout is ignored.
     */
    public void onTouchDownAndMove(View view) {
        if (view instanceof LinearLayout) {
            LinearLayout linearLayout = (LinearLayout) view;
            TextView textView = mTxtMap.get(linearLayout);
            ImageView imgView = mImgMap.get(linearLayout);
            textView.setTextColor(0xfffeb543);
            imgView.setBackgroundDrawable(mDrawableMap.get(view.hashCode() & mPressed.hashCode()));
        }
    }

    /**
     * Down highlights the button and up restores it; moves, cancels and other actions leave its
     * look unchanged.
     */
    public void onTouchView(View view, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            onTouchDownAndMove(view);
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            resetColor(view);
        }
    }

    public void resetColor(View view) {
        if (view instanceof LinearLayout) {
            LinearLayout linearLayout = (LinearLayout) view;
            TextView textView = mTxtMap.get(linearLayout);
            ImageView imgView = mImgMap.get(linearLayout);
            textView.setTextColor(0xff323232);
            imgView.setBackgroundDrawable(mDrawableMap.get(view.hashCode() & mNotPressed.hashCode()));
        }
    }

    /**
     * Children are drawn first so the arrow lands on top of the menu; mDrawPoint and
     * mDrawTopCursor come from the base onLayout.
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);

        Point drawPoint = mDrawPoint;
        // draw the cursor arrow

        if (mDrawTopCursor) {
            // The top arrow hangs down from the draw point over the menu's top edge. For example,
            // point (200, 115) with a 20 by 10 arrow gives the rect (190, 115, 210, 125).
            mCursorRect.set(drawPoint.x - mCursorWidth / 2, drawPoint.y, drawPoint.x + mCursorWidth / 2, drawPoint.y + mCursorHeight);
            mBmpTopCursor.setBounds(mCursorRect);
            mBmpTopCursor.draw(canvas);
        } else {
            // The bottom arrow fills the strip just above the draw point, which is the menu's
            // bottom edge.
            mCursorRect.set(drawPoint.x - mCursorWidth / 2, drawPoint.y - mCursorHeight, drawPoint.x + mCursorWidth / 2, drawPoint.y);
            mBmpBottomCursor.setBounds(mCursorRect);
            mBmpBottomCursor.draw(canvas);
        }
    }

    /**
     * Placement is left entirely to the base class.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        super.onLayout(changed, l, t, r, b);
    }
}
