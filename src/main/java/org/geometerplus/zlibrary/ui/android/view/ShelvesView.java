/*
 * Draws a bookshelf look under a GridView's items: a tiled frame background, then one divider
 * strip per row, then the item views on top. Every constructor decodes all frame and divider
 * bitmaps in load before init installs the pressed-state selector. onDraw paints the frame through
 * drawBackground before GridView's own drawing. dispatchDraw places dividers under the bottom edge
 * of each row of child views, or every mItemHeight pixels when there are none, and only then lets
 * GridView draw the children. dispatchDraw reads the height of mShelfDivider, which onLayout
 * creates, so a layout pass must come before the first dispatchDraw.
 */
package org.geometerplus.zlibrary.ui.android.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.widget.GridView;

import com.zalratec.laputa.client.drawable.SpotlightDrawable;
import com.zalratec.laputa.util.BreakTextUtil;

import org.geometerplus.zlibrary.ui.android.R;

public class ShelvesView extends GridView {

    /**
     * Full-size divider image kept as the source each time onLayout scales a new mShelfDivider.
     */
    private Bitmap mShelfDivierSouce;

    /**
     * Frame pieces for drawBackground: four corners, four edge strips tiled along their edge, and
     * a center tile repeated over the interior.
     */
    private Bitmap mUpLeftBitmap;
    private Bitmap mUpRightBitmap;
    private Bitmap mBottomLeftBitmap;
    private Bitmap mBottomRightBitmap;
    private Bitmap mUpBitmap;
    private Bitmap mBottomBitmap;
    private Bitmap mLeftBitmap;
    private Bitmap mRightBitmap;
    private Bitmap mCentralBitmap;

    /**
     * Scaled divider rebuilt in onLayout; dispatchDraw takes only its height, passing it to
     * drawDivider as dividerH to decide whether a divider runs past the bottom padding.
     */
    private Bitmap mShelfDivider;

    /**
     * Divider pieces drawDivider assembles along each row: left cap, tiled center, right cap.
     */
    private Bitmap mLeftDivider;
    private Bitmap mRightDivider;
    private Bitmap mCentralDivider;

    /**
     * Subtracted, together with COVER_PADDING_BOTTOM, from a row's bottom edge so the divider is
     * drawn that far above it.
     */
    private static final int DIVIDER_UPER = BreakTextUtil.dipToPixel(5);

    private static final int COVER_PADDING_BOTTOM = BreakTextUtil.dipToPixel(7);

    /**
     * Horizontal inset for both divider caps; static and not final, so it is one value shared by
     * all instances.
     */
    private static int DIVIDER_MARGIN_LEFT = BreakTextUtil.dipToPixel(0);

    // item高度：根据item的数据判断，先取一个值
    private int mItemHeight = BreakTextUtil.dipToPixel(152);

    private static final int VERTICAL_SPACING = BreakTextUtil.dipToPixel(23);

    private static final int REAL_PADDING_TOP = BreakTextUtil.dipToPixel(18);

    /**
     * All three constructors run load and then init after the superclass, so every bitmap field is
     * set before the first draw.
     */
    public ShelvesView(Context context) {
        super(context);
        load(context, null, 0);
        init(context);
    }

    public ShelvesView(Context context, AttributeSet attrs) {
        super(context, attrs);
        load(context, attrs, 0);
        init(context);
    }

    public ShelvesView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        load(context, attrs, defStyle);
        init(context);
    }

    /**
     * load for initiation
     */

    private void load(Context context, AttributeSet attrs, int defStyle) {
        Resources r = getResources();

        // 书架分割线：长图
        mShelfDivierSouce = BitmapFactory.decodeResource(r, R.drawable.shelf_divider);

        // 书架背景图素材
        mUpLeftBitmap = BitmapFactory.decodeResource(r, R.drawable.shelf_up_left);
        mUpRightBitmap = BitmapFactory.decodeResource(r, R.drawable.shelf_up_right);
        mBottomLeftBitmap = BitmapFactory.decodeResource(r, R.drawable.shelf_down_left);
        mBottomRightBitmap = BitmapFactory.decodeResource(r, R.drawable.shelf_down_right);
        mUpBitmap = BitmapFactory.decodeResource(r, R.drawable.shelf_up);
        mBottomBitmap = BitmapFactory.decodeResource(r, R.drawable.shelf_down);
        mLeftBitmap = BitmapFactory.decodeResource(r, R.drawable.shelf_left);
        mRightBitmap = BitmapFactory.decodeResource(r, R.drawable.shelf_right);
        mCentralBitmap = BitmapFactory.decodeResource(r, R.drawable.shelf_background);

        // 书架分隔线素材
        mLeftDivider = BitmapFactory.decodeResource(r, R.drawable.shelf_divider_left);
        mRightDivider = BitmapFactory.decodeResource(r, R.drawable.shelf_divider_right);
        mCentralDivider = BitmapFactory.decodeResource(r, R.drawable.shelf_divider_center);

    }

    /**
     * init
     */
    private void init(Context context) {
        // The spotlight drawable is registered only for state_pressed, so the selector shows
        // nothing in any other state; drawing it below the items keeps it behind the item views.
        SpotlightDrawable start = new SpotlightDrawable(context, this);
        StateListDrawable imageFocus = new StateListDrawable();
        imageFocus.addState(new int[] {
            android.R.attr.state_pressed
        }, start);
        setSelector(imageFocus);
        setDrawSelectorOnTop(false);
        // 书籍栏之间的垂直间距
        setVerticalSpacing(20);
        // 水平方向的间距
        setHorizontalSpacing(60);
    }

    /**
     * Keeps GridView's measurement unchanged; the row positions used for dividers come from the
     * laid-out children in dispatchDraw.
     */
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // 维持父类属性
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

    }

    @Override
    protected void onDraw(Canvas canvas) {
        int paddingLeft = this.getPaddingLeft();
        int paddingRight = this.getPaddingRight();

        // Background goes first so GridView's own drawing in super.onDraw lands over it.
        this.drawBackground(canvas, getWidth(), getHeight(), paddingLeft, paddingRight);

        super.onDraw(canvas);
    }

    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Rebuilds the scaled divider on the first layout and whenever the bounds change;
        // recycling the previous copy releases its pixels before the replacement is made.
        if (mShelfDivider == null || changed) {
            // 书架分割线素材,按比例缩放
            if (mShelfDivider != null) {
                mShelfDivider.recycle();
            }
			// Width is 96% of the view width, e.g. 480 for a 500-pixel-wide view; height is what
			// BreakTextUtil.dipToPixel returns for 25.
			mShelfDivider = Bitmap.createScaledBitmap(mShelfDivierSouce,
					(int) (getWidth() * 0.96), BreakTextUtil.dipToPixel(25),
					true);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        int childNum = this.getChildCount();
        int viewHeight = this.getHeight();
        final int viewWidth = this.getWidth();

        // Relies on onLayout having run; only the height of this bitmap is used below.
        Bitmap dividerSrc = mShelfDivider;
        int dividerH = dividerSrc.getHeight();

        // 一般地假设横向相邻的item的确切顶部位置相同
        final int paddingTop = getPaddingTop();
        final int paddingBottom = getPaddingBottom();
        final int paddingLeft = getPaddingLeft();
        final int paddingRight = getPaddingRight();

        // 用于控制遍历的高度
        int maxH = 0;
        int itemHeight = mItemHeight;
        // 首先判断是否没有View被加载，若没有，则按照固定高度来绘制书架分割线
        if (childNum == 0) {
            // 初始位置
            maxH = itemHeight;
            // With no children, dividers sit at fixed steps: if mItemHeight were 150, the two
            // offsets summed to 12 and the view were 400 high, maxH would take 150 and 300
            // (dividers at 138 and 288) and stop at 450.
            while (maxH <= viewHeight) {
                drawDivider(canvas, dividerSrc, (maxH - DIVIDER_UPER - COVER_PADDING_BOTTOM), dividerH, paddingTop,
                        paddingBottom, viewWidth, viewHeight, paddingLeft, paddingRight);
                maxH += itemHeight;
            }
        } else {
            // grid view 中最后一个Item所在行的下边缘位置需要单独计算
            int verticalLineNumber = 1;
            // One divider per distinct tempH: children of the same row repeat the previous value
            // and are skipped, so a change in tempH marks a new row.
            for (int i = 0; i < childNum; i++) {
                verticalLineNumber++;
                int tempH = this.getChildAt(i).getTop() + this.getChildAt(i).getHeight()
                        - DIVIDER_UPER - COVER_PADDING_BOTTOM;
                // 加上dividerH的高度, 如果在原高度上 +
                // temphDIVIDER_UPER-COVER_PADDING_BOTTOM小于前一个Item
                // 的高度，则不进行另外一次绘制
                if (maxH != tempH) {
                    maxH = tempH;
                    drawDivider(canvas, dividerSrc, maxH, dividerH, paddingTop, paddingBottom, viewWidth, viewHeight,
                            paddingLeft, paddingRight);
                }
            }
            // 记性补齐式的绘制
            while (maxH < this.getHeight()) {
                // After the last row, dividers continue every mItemHeight; the loop tests before
                // stepping, so the final divider may start below the view, where drawDivider's
                // range check draws nothing.
                maxH += itemHeight;
                drawDivider(canvas, dividerSrc, maxH, dividerH, paddingTop, paddingBottom, viewWidth, viewHeight,
                        paddingLeft, paddingRight);
            }
        }
        // Children are drawn after the dividers so they cover them.
        super.dispatchDraw(canvas);
    }

    /**
     * @param canvas 画布
     * @param dividerSrc 分割线图片的资源源
     * @param maxH 相对于屏幕的目标top位置
     * @param dividerH 图片高度
     * @param paddingTop 上内边距
     * @param paddingBottom 底内边距
     * @param viewWidth 视图宽度
     * @param viewHeight 视图高度
     * @param paddingLeft 左内边距
     * @param paddingRight 右内边距
     */
    private void drawDivider(Canvas canvas, Bitmap dividerSrc, int maxH, int dividerH, int paddingTop, int paddingBottom,
            int viewWidth, int viewHeight, int paddingLeft, int paddingRight) {

        // Every branch lays a divider out the same way: left cap at DIVIDER_MARGIN_LEFT, center
        // tiles from the cap's right edge while x stays below temp, one center tile stretched over
        // the leftover gap, then the right cap. With a 400 width, 20-wide caps, a 30-wide center
        // and no margin, temp is 350, tiles start at 20, 50 … 320, the stretched piece covers 350
        // to 380 and the right cap starts at 380.
        int dw = mCentralDivider.getWidth();
        int mw = dw;
        int temp = viewWidth - DIVIDER_MARGIN_LEFT - mRightDivider.getWidth() - mCentralDivider.getWidth();
        // Lowest y inside the bottom padding; a divider starting below it is skipped.
        int temp_r_top = viewHeight - paddingBottom;
        // 若目标高度在显示范围内
        if ((maxH + viewHeight) >= paddingTop && (maxH) <= temp_r_top) {
            // 若底部超出显示范围
            if (maxH + dividerH > temp_r_top) {
                Rect subDivRect = new Rect(0, 0, this.getWidth(), 0);
                subDivRect.top = maxH;
                // 确定相对于屏幕的高度
                subDivRect.bottom = temp_r_top;
                // save and restore bracket the clip so it does not limit anything drawn after this
                // divider.
                canvas.save();
                canvas.clipRect(subDivRect);

                // 分割线与边框不偏移
                canvas.drawBitmap(mLeftDivider, DIVIDER_MARGIN_LEFT, maxH, null);
                int x = mLeftDivider.getWidth() + DIVIDER_MARGIN_LEFT;
                while (x < temp) {
                    canvas.drawBitmap(mCentralDivider, x, maxH, null);
                    x += mw;
                }
                // Fills the gap between the last whole tile and the right cap by scaling the full
                // center bitmap into it; the destination's right edge is where the right cap is
                // drawn.
                int leftDivider = viewWidth - x - mRightDivider.getWidth() - mCentralDivider.getWidth();
                if (leftDivider < mCentralDivider.getWidth()) {
                    Rect src = new Rect(0, 0, mCentralDivider.getWidth(), mCentralDivider.getHeight());
                    Rect des = new Rect(x, maxH, viewWidth - mRightDivider.getWidth() - DIVIDER_MARGIN_LEFT, mCentralDivider.getHeight() + maxH);
                    canvas.drawBitmap(mCentralDivider, src, des, null);
                }
                canvas.drawBitmap(mRightDivider, viewWidth - mRightDivider.getWidth() - DIVIDER_MARGIN_LEFT, maxH, null);
                canvas.restore();
            } else {// 顶部
                // 顶部切割
                if (maxH < paddingTop) {
                    Rect subDivRect = new Rect(0, 0, this.getWidth(), 0);
                    subDivRect.top = paddingTop;
                    subDivRect.bottom = maxH + viewHeight;
                    canvas.save();
                    canvas.clipRect(subDivRect);

                    canvas.drawBitmap(mLeftDivider, DIVIDER_MARGIN_LEFT, maxH, null);
                    int x = mLeftDivider.getWidth() + DIVIDER_MARGIN_LEFT;
                    while (x < temp) {
                        canvas.drawBitmap(mCentralDivider, x, maxH, null);
                        x += mw;
                    }
                    // Same stretched fill as in the first branch, decided here by comparing
                    // against the right-cap width.
                    int leftDivider = viewWidth - x - mRightDivider.getWidth() - mRightDivider.getWidth();
                    if (leftDivider < mRightDivider.getWidth()) {
                        Rect src = new Rect(0, 0, mCentralDivider.getWidth(), mCentralDivider.getHeight());
                        Rect des = new Rect(x, maxH, viewWidth - mRightDivider.getWidth() - DIVIDER_MARGIN_LEFT, mCentralDivider.getHeight() + maxH);
                        canvas.drawBitmap(mCentralDivider, src, des, null);
                    }
                    canvas.drawBitmap(mRightDivider, viewWidth - mRightDivider.getWidth() - DIVIDER_MARGIN_LEFT, maxH, null);
                    canvas.restore();
                } else {// 顶部在范围内，且底部在范围内
                    // Fully inside the padded area, so it is drawn without a clip and needs no
                    // save/restore.
                    canvas.drawBitmap(mLeftDivider, DIVIDER_MARGIN_LEFT, maxH, null);
                    int x = mLeftDivider.getWidth() + DIVIDER_MARGIN_LEFT;
                    while (x < temp) {
                        canvas.drawBitmap(mCentralDivider, x, maxH, null);
                        x += mw;
                    }
                    int leftDivider = viewWidth - x - mRightDivider.getWidth() - mRightDivider.getWidth();
                    if (leftDivider < mRightDivider.getWidth()) {
                        Rect src = new Rect(0, 0, mCentralDivider.getWidth(), mCentralDivider.getHeight());
                        Rect des = new Rect(x, maxH, viewWidth - mRightDivider.getWidth() - DIVIDER_MARGIN_LEFT, mCentralDivider.getHeight() + maxH);
                        canvas.drawBitmap(mCentralDivider, src, des, null);
                    }
                    canvas.drawBitmap(mRightDivider, viewWidth - mRightDivider.getWidth() - DIVIDER_MARGIN_LEFT, maxH, null);
                }
            }
        }
    }

    /**
     * Painting order makes the frame: interior tiles first, then edge strips, then corners, each
     * later layer covering the ends of the earlier ones. Tiles are drawn whole from full offsets,
     * so the last tile in a row or column can extend past the view and is cut off at the canvas
     * edge.
     */
    private void drawBackground(Canvas canvas, int width, int height, int padingLeft, int paddingRight) {
        // --------------绘制中心背景图片--------------
        int x, y, w, h;
        x = mLeftBitmap.getWidth();
        w = mCentralBitmap.getWidth();
        h = mCentralBitmap.getHeight();

        // 由于中心背景高度小于 viewHeight ,所以按高度裁剪
        while (x < width - mRightBitmap.getWidth()) {
            y = 0;
            while (y < height) {
                canvas.drawBitmap(mCentralBitmap, x, y, null);
                y += h;
            }
            x += w;
        }
        // ---------------绘制顶部背景图片--------------
        x = mUpLeftBitmap.getWidth();
        y = 0;
        w = mUpBitmap.getWidth();

        // Whole top tiles stop one tile short of the top-right corner, leaving room for the scaled
        // piece below.
        while (x < width - mUpRightBitmap.getWidth() - mUpBitmap.getWidth()) {
            canvas.drawBitmap(mUpBitmap, x, y, null);

            x += w;
        }

        // 由于计算的沿顶部边线所能贴齐的最后一张宽度不足顶部背景图片宽度，所以截切
        int temp = width - x - mUpRightBitmap.getWidth() - mUpBitmap.getWidth();
        if (temp < mUpBitmap.getWidth()) {
            Rect src = new Rect(0, 0, mUpBitmap.getWidth(), mUpBitmap.getHeight());
            Rect des = new Rect(x, y, width - mUpRightBitmap.getWidth(), mUpBitmap.getHeight() + y);
            canvas.drawBitmap(mUpBitmap, src, des, null);
        }

        // --------------绘制底部背景图片------------------

        x = mBottomLeftBitmap.getWidth();
        y = height - mBottomBitmap.getHeight();
        w = mBottomBitmap.getWidth();

        // The bottom strip tiles all the way to width; the bottom-right corner drawn at the end
        // covers the overrun.
        while (x < width) {
            canvas.drawBitmap(mBottomBitmap, x, y, null);
            x += w;
        }

        // --------------绘制左侧背景图片----------------
        x = 0;
        y = 0;
        h = mLeftBitmap.getHeight();

        // Left and right edges are tiled down the full height over the ends of the top and bottom
        // strips; the corners painted last cover those overlaps.
        while (y < height) {
            canvas.drawBitmap(mLeftBitmap, x, y, null);
            y += h;
        }

        // ----------------绘制右侧背景图片--------------
        x = width - mRightBitmap.getWidth();
        y = 0;
        h = mRightBitmap.getHeight();

        while (y < height) {
            canvas.drawBitmap(mRightBitmap, x, y, null);
            y += h;
        }

        // ---------------绘制左上角及右上角图片---------------
        canvas.drawBitmap(mUpLeftBitmap, 0, 0, null);
        canvas.drawBitmap(mUpRightBitmap, width - mUpRightBitmap.getWidth(), 0, null);

        // -------------绘制左下角及右下角---------------------
        canvas.drawBitmap(mBottomLeftBitmap, 0, height - mBottomLeftBitmap.getHeight(), null);
        canvas.drawBitmap(mBottomRightBitmap, width - mBottomRightBitmap.getWidth(),
                height - mBottomRightBitmap.getHeight(), null);

    }

    /**
     * These scroll overrides return GridView's values unchanged.
     */
    protected int computeVerticalScrollExtent() {
        return super.computeVerticalScrollExtent();
    }

    protected int computeVerticalScrollOffset() {
        return super.computeVerticalScrollOffset();
    }

    /**
     * onMeasure之后调用
     * 
     * @return computeVerticalScrollRange返回值为表面积总高度
     */
    protected int computeVerticalScrollRange() {
        return super.computeVerticalScrollRange();
    }
}
