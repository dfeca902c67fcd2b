/*
 * Shows the current ZLView page by painting it into an offscreen RGB_565 bitmap and copying that
 * bitmap onto the view's canvas. onDraw finds or creates the main bitmap in BitmapStore under the
 * key h / 2 + w. onDrawStatic then repaints it through the shared ZLAndroidPaintContext singleton
 * and draws it at the origin, after which the application is told the repaint finished. A second
 * path in drawOnBitmap paints the page held in myViewPageToScroll and is skipped while its
 * up-to-date flag holds. Scrollbar metrics come from the current view for mCurrentPageToDraw,
 * while isVerticalScrollBarEnabled always reports false.
 */
package org.geometerplus.zlibrary.ui.android.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.zalratec.laputa.client.epub.ZLApplication;
import com.zalratec.laputa.client.epub.ZLView;
import com.zalratec.laputa.client.epub.util.LaputaConfig;
import com.zalratec.laputa.util.Vector;

import org.geometerplus.zlibrary.core.options.ZLStringOption;

public class ZLAndroidPreviewWidget extends View {

    /** 关闭所有的翻页模式 */
    public static final byte FLIP_NONE = 0x00;
    /** 翻页模式 */
    public static final byte FLIP_MODE_PAGE_TURNING = 0x01;
    /** 滚动模式 */
    public static final byte FLIP_MODE_HORIZONTAL_SCROLLING = 0x02;

    private final Context mContext;
    private GradientDrawable mLowerGradientDrawable;
    private GradientDrawable mBackReflectGradientDrawable;
    private GradientDrawable mUperGradientDrawable;
    private GradientDrawable mSideGradientDrawable;
    private final Paint myPaint = new Paint();
    private Bitmap myMainBitmap;
    private Bitmap mySecondaryBitmap;
    /**
     * Guards repainting of any bitmap other than myMainBitmap; cleared whenever the main bitmap is
     * repainted or the scroll page changes.
     */
    private boolean mySecondaryBitmapIsUpToDate;
    private final String TAG = ZLAndroidPreviewWidget.class.getSimpleName();

    /**
     * When true at a size change, onSizeChanged finishes scrolling and clears it.
     */
    private boolean myScreenIsTouched;
    private int mViewWidth;
    private int mViewHeight;
    /**
     * 模拟翻页时，需要滚动的View绑定的页脚
     */
    private int myViewPageToScroll = 0;

    private final Paint mTurnPagePaint = new Paint();
    /**
     * Reset to the bottom-right corner (width, height) on every layout and size change.
     */
    private final PointF mPeakPoint = new PointF();
    /**
     * false in all three constructors.
     */
    private final boolean mIsScrollBarEnable;
    private int mPageBackColor;
    private Paint mAreaPaint = new Paint();
    /** 最小分割高度 */
    public static final int MIN_TAB_HEIGHT = 10;
    final Vector unitVectorAtYNegative = new Vector(0f, -1f);
    /** 模拟翻页所需待拖动的Bitmap */
    private Bitmap mBitmapDragingScrollCache;
    /**
     * Read only in init, so a profile change after construction reaches the paint only through
     * setPageBackColor.
     */
    final ZLStringOption ColorProfileOption = new ZLStringOption("Options", "ColorProfile", "defaultLight");

    private int mScrollFullLength;
    /**
     * 滚动条宽度
     */
    private int mScrollWidth;
    private int mScrollOffset;
    /**
     * 当前页
     */
    private int mCurrentPageToDraw;

    /**
     * Each constructor disables the drawing cache, forces the scroll-bar flag off and then runs
     * init, which reads the color profile.
     */
    public ZLAndroidPreviewWidget(Context context) {
        super(context);
        mIsScrollBarEnable = false;
        setDrawingCacheEnabled(false);
        mContext = context;
        init();
    }

    public ZLAndroidPreviewWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        mIsScrollBarEnable = false;
        setDrawingCacheEnabled(false);
        this.mContext = context;
        init();
    }

    public ZLAndroidPreviewWidget(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mIsScrollBarEnable = false;
        setDrawingCacheEnabled(false);
        this.mContext = context;
        init();
    }

    /**
     * Returns the one ZLAndroidPaintContext singleton, so settings made through it are shared, not
     * per widget.
     */
    public final ZLAndroidPaintContext getPaintContext() {
        return ZLAndroidPaintContext.Instance();
    }

    /**
     * 初次加载后，切换本地视图后(竖直和水平之间)调用此接口
     */
    @Override
    protected final void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Width and height are cached before the superclass call; the peak point starts at the
        // bottom-right corner.
        mViewHeight = getHeight();
        mViewWidth = getWidth();
        mPeakPoint.x = mViewWidth;
        mPeakPoint.y = mViewHeight;

        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    protected final void onSizeChanged(final int w, final int h, int oldw, int oldh) {
        this.clearCache();

        mViewHeight = h;
        mViewWidth = w;
        mPeakPoint.x = mViewWidth;
        mPeakPoint.y = mViewHeight;

        // A size change during a touch ends the scroll on the current view with 0 and resets the
        // scroll page to 0, which marks the secondary bitmap stale if the page was different.
        if (myScreenIsTouched) {
            final ZLView view = ZLApplication.Instance().getCurrentView();
            myScreenIsTouched = false;
            view.onScrollingFinished(0);
            setPageToScroll(0);
        }

    }

    @Override
    protected final void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
        final int w = getWidth();
        final int h = getHeight();

        // 是否需要重新创建绘图
        if ((myMainBitmap != null) && ((myMainBitmap.getWidth() != w) || (myMainBitmap.getHeight() != h))) {
            myMainBitmap = BitmapStore.get(h / 2 + w);
            System.gc();
            System.gc();
            System.gc();
        }

        // On a miss a new bitmap is created and stored; a recycled stored bitmap has its entry
        // deleted and is replaced. An OutOfMemoryError is caught and printed, which can leave
        // myMainBitmap null, and then onDrawStatic draws nothing.
        if (myMainBitmap == null || myMainBitmap.isRecycled()) {
            try {
                myMainBitmap = BitmapStore.get(h / 2 + w);
                if (myMainBitmap == null) {
                    myMainBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
                    BitmapStore.put(h / 2 + w, myMainBitmap);
                } else if (myMainBitmap.isRecycled()) {
                    BitmapStore.delete(h / 2 + w);
                    myMainBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
                    BitmapStore.put(h / 2 + w, myMainBitmap);
                }

                mySecondaryBitmapIsUpToDate = false;
                drawOnBitmap(myMainBitmap);
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            }

        }

        // onDrawStatic repaints the main bitmap on every draw, not only after creation, so a text
        // size or typeface change shows after invalidate.
        onDrawStatic(canvas);
        ZLApplication.Instance().onRepaintFinished();
    }

    @Override
    protected final void onDetachedFromWindow() {
        clearCache();
        super.onDetachedFromWindow();
    }

    @Override
    protected final Parcelable onSaveInstanceState() {
        clearCache();
        return super.onSaveInstanceState();
    }

    public final void clearCache() {
    }

    /**
     * Changing the page invalidates the secondary bitmap; setting the same page keeps it.
     */
    private void setPageToScroll(int viewPage) {
        if (myViewPageToScroll != viewPage) {
            myViewPageToScroll = viewPage;
            mySecondaryBitmapIsUpToDate = false;
        }
    }

    /**
     * The main bitmap is always repainted at page 0 and marks the secondary stale; any other
     * bitmap is painted once with myViewPageToScroll and then skipped until the flag is cleared.
     * Nothing is drawn for a null or recycled bitmap or when there is no current view.
     */
    private void drawOnBitmap(final Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            ZLView view = ZLApplication.Instance().getCurrentView();
            if (view != null) {
                if (bitmap == myMainBitmap) {
                    mySecondaryBitmapIsUpToDate = false;
                } else {
                    if (mySecondaryBitmapIsUpToDate) {
                        return;
                    }
                    mySecondaryBitmapIsUpToDate = true;
                }
                final int w = getWidth();
                final int h = getHeight();
                final ZLAndroidPaintContext context = ZLAndroidPaintContext.Instance();
                Canvas canvas = new Canvas(bitmap);
                // beginPaint, setSize and endPaint bracket view.paint around a canvas wrapping
                // this bitmap.
                context.beginPaint(canvas);
                context.setSize(w, h, 0);
                view.paint(bitmap == myMainBitmap ? 0 : myViewPageToScroll);
                context.endPaint();

            }
        }
    }

    private void onDrawStatic(final Canvas canvas) {
        drawOnBitmap(myMainBitmap);
        if (myMainBitmap != null && !myMainBitmap.isRecycled()) {
            canvas.drawBitmap(myMainBitmap, 0, 0, myPaint);
        }

    }

    @Override
    public final boolean onTrackballEvent(MotionEvent event) {
        // A trackball press becomes a DPAD_CENTER key press passed with a null event; other
        // actions send the motion scaled by 10, e.g. 0.3 becomes 3, to the current view. Returns
        // true for every event.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            onKeyDown(KeyEvent.KEYCODE_DPAD_CENTER, null);
        } else {
            ZLApplication.Instance().getCurrentView().onTrackballRotated((int) (event.getX() * 10), (int) (event.getY() * 10));
        }
        return true;
    }

    private void init() {

        setFocusable(true);
        myPaint.setAntiAlias(true);

        final String colorProfile = ColorProfileOption.getValue();
        mTurnPagePaint.setAntiAlias(true);
        // Page color comes from the saved profile at construction.
        mPageBackColor = LaputaConfig.Instance().getPageBackColor(colorProfile);
        mTurnPagePaint.setColor(mPageBackColor);

        // Gradient radius is 60 × √2, about 84.85; the eight zero corner radii give square
        // corners. The back-reflect gradient gets no radius.
        int GRADIENT_SCROLL_LENGTH = 60;

        mLowerGradientDrawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[] {
            Color.BLACK, Color.TRANSPARENT
        });
        mSideGradientDrawable = new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT, new int[] {
                0x55000000, Color.TRANSPARENT
        });
        mUperGradientDrawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[] {
                0x55000000, Color.TRANSPARENT
        });
        mBackReflectGradientDrawable = new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT, new int[] {
                0x66000000, Color.TRANSPARENT
        });
        mLowerGradientDrawable.setShape(GradientDrawable.RECTANGLE);
        mLowerGradientDrawable.setGradientRadius((float) (GRADIENT_SCROLL_LENGTH * Math.sqrt(2)));
        mLowerGradientDrawable.setCornerRadii(new float[] {
                0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f
        });
        mSideGradientDrawable.setShape(GradientDrawable.RECTANGLE);
        mSideGradientDrawable.setGradientRadius((float) (GRADIENT_SCROLL_LENGTH * Math.sqrt(2)));
        mSideGradientDrawable.setCornerRadii(new float[] {
                0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f
        });
        mUperGradientDrawable.setShape(GradientDrawable.RECTANGLE);
        mUperGradientDrawable.setGradientRadius((float) (GRADIENT_SCROLL_LENGTH * Math.sqrt(2)));
        mUperGradientDrawable.setCornerRadii(new float[] {
                0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f
        });
        mBackReflectGradientDrawable.setShape(GradientDrawable.RECTANGLE);
        mBackReflectGradientDrawable.setCornerRadii(new float[] {
                0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f
        });
    }

    /**
     * Updates only the field and the paint color; no invalidate is issued here.
     */
    public final void setPageBackColor(int pageBackColor) {
        this.mPageBackColor = pageBackColor;
        mTurnPagePaint.setColor(pageBackColor);
    }

    /**
     * 滚动条的宽度
     */
    @Override
    protected final int computeVerticalScrollExtent() {
        // 返回滚动条的宽度
        final ZLView view = ZLApplication.Instance().getCurrentView();

        // Each scroll query asks the current view with mCurrentPageToDraw and keeps the answer in
        // a field.
        mScrollWidth = view.getScrollbarThumbLength(mCurrentPageToDraw);
        return mScrollWidth;
    }

    /**
     * 滚动条的位置，值是滚动条transclude（游标）的起始点。
     */
    @Override
    protected final int computeVerticalScrollOffset() {
        // 返回滚动条的位置
        final ZLView view = ZLApplication.Instance().getCurrentView();
        mScrollOffset = view.getScrollbarThumbPosition(mCurrentPageToDraw);
        return mScrollOffset;
    }

    @Override
    protected final int computeVerticalScrollRange() {
        // 返回表面积的高度（从顶部到低部）
        final ZLView view = ZLApplication.Instance().getCurrentView();

        mScrollFullLength = view.getScrollbarFullSize(mCurrentPageToDraw);
        return mScrollFullLength;
    }

    @Override
    public final boolean isVerticalScrollBarEnabled() {
        // Always false, so the framework does not draw its own vertical scrollbar from the values
        // above.
        return false;
    }

     /**
      * Applies the size to the shared paint context, then invalidate leads to onDraw, whose
      * onDrawStatic repaints the page with the new size.
      */
     public void setTextSize(float textSize) {
         final ZLAndroidPaintContext paintContext = ZLAndroidPaintContext.Instance();
         paintContext.setTextSize(textSize);
         invalidate();
     }

     /**
      * Same path as setTextSize, for the typeface.
      */
     public void setTypeface(Typeface typeface) {
         final ZLAndroidPaintContext paintContext = ZLAndroidPaintContext.Instance();
         paintContext.setTypeface(typeface);
         invalidate();
     }

}
