/*
 * Shows the application's current view as pages painted into two cached bitmaps, and turns those
 * pages on touch or on the volume keys. In onTouchEvent, a press arms a long-press runnable that
 * starts a word selection. A drag either extends that selection or calls startScrolling, which
 * paints the current page and the target page. A release hands the turn to the effect manager, and
 * onDraw steps the animation each frame until stopScrolling ends it. A turn is under way exactly
 * while myScrollPage is non-zero; myAnimating and mySelecting narrow what touches may do
 * meanwhile.
 */
package org.geometerplus.zlibrary.ui.android.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.zalratec.laputa.client.epub.ZLApplication;
import com.zalratec.laputa.client.epub.ZLView;

import org.geometerplus.fbreader.fbreader.ColorProfile;
import org.geometerplus.fbreader.fbreader.FBView;
import org.geometerplus.fbreader.fbreader.ScrollingPreferences;
import org.geometerplus.fbreader.library.Bookmark;
import org.geometerplus.zlibrary.text.view.ZLTextView;
import org.geometerplus.zlibrary.text.view.ZLTextWordCursor;

/**
 * Shows the application's current view: paints its pages into bitmaps and turns them on touch and
 * on the volume keys, animated by flipping (1) or gliding (2) unless animation is off. A long press
 * selects text; a tap in the middle third is reported, on the sides it turns the page.
 */
public class ZLAndroidWidget extends View {

	public interface OnClickCenterAreaListener {
		void onClick();
	}

	public interface WidgetDrawListener {
		void onDrawComplete();
	}

	/**
	 * Hears both selection end points on each change, and onRelease when resetSelectionText clears
	 * the selection.
	 */
	public interface OnSelectTextListener {
		void onSelectText(Point selectionStart, Point selectionEnd);
		void onRelease();
	}

	/**
	 * Keys under which the two page bitmaps are kept in BitmapStore.
	 */
	private static final int MAIN_BITMAP = -1;
	private static final int SECONDARY_BITMAP = -2;
	/**
	 * Height in pixels of the progress strip along the bottom edge.
	 */
	private static final int PROGRESS_BAR_HEIGHT = 4;

	private final Paint myPaint = new Paint();
	/** For the filled shapes drawn over the pages, so that the pages stay opaque. */
	private final Paint myFillPaint = new Paint();
	/**
	 * Shadow cast beyond the folded-back part of a turning page, darkest at its left end and
	 * fading to transparent.
	 */
	private final GradientDrawable myShadow = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
		new int[] { 0x55000000, Color.TRANSPARENT });
	/**
	 * Moves the page edge frame by frame once a turn has been let go.
	 */
	private final PageTurnEffectManager myEffectManager = new PageTurnEffectManager();
	/** The current page and the page turned to; the store holds them only weakly. */
	private Bitmap myMainBitmap;
	private Bitmap mySecondaryBitmap;
	private ZLAndroidTopMenuView myTopMenu;
	private OnClickCenterAreaListener myOnClickCenterAreaListener;
	private WidgetDrawListener myWidgetDrawListener;
	private OnSelectTextListener myOnSelectTextListener;

	/**
	 * Zero turns animation off (see isAnimated). The horizontal-scrolling mode slides both pages;
	 * any other non-zero mode folds the page.
	 */
	private byte myFlipEffect = ZLAndroidPreviewWidget.FLIP_MODE_PAGE_TURNING;
	private int myPageBackColor = Color.WHITE;
	/**
	 * When false, turning is blocked but selecting still works, unlike lock.
	 */
	private boolean myTurnPageEnabled = true;
	private boolean myLocked;

	/**
	 * Where the current touch went down. The long press selects at this point and drags are
	 * measured from it.
	 */
	private float myDownX, myDownY;
	/**
	 * Set once a drag passes the touch slop. It cancels the long press and makes the release a
	 * swipe rather than a tap.
	 */
	private boolean myMoved;
	/**
	 * True from a long press that hit a word until release; while it is set, moves extend the
	 * selection instead of turning.
	 */
	private boolean mySelecting;
	/** The page being turned to (ZLView.PAGE_NEXT or PAGE_PREVIOUS), 0 when none. */
	private int myScrollPage;
	/**
	 * True from release until the turn ends. Presses during that time are ignored, and onDraw
	 * keeps asking for frames.
	 */
	private boolean myAnimating;
	/** Where the edge of the turning page is. */
	private final PointF myEdge = new PointF();

	/**
	 * Runs after the long-press timeout unless a move or release removed it. It selects nothing
	 * while locked or mid-turn, or when no word lies under the press point.
	 */
	private final Runnable myLongPress = new Runnable() {
		public void run() {
			final ZLTextView view = getTextView();
			if (view != null && !myLocked && myScrollPage == 0 && view.selectWordAt((int) myDownX, (int) myDownY)) {
				mySelecting = true;
				onSelectionChanged(view);
			}
		}
	};

	public ZLAndroidWidget(Context context) {
		super(context);
		init();
	}

	public ZLAndroidWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ZLAndroidWidget(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		setDrawingCacheEnabled(false);
		ZLApplication.setWidget(this);
	}

	/**
	 * Null before the application exists, so every caller here checks for it.
	 */
	private static ZLView getCurrentView() {
		final ZLApplication application = ZLApplication.Instance();
		return application == null ? null : application.getCurrentView();
	}

	/**
	 * Selection and turning work only on text views; any other view gives null.
	 */
	private static ZLTextView getTextView() {
		final ZLView view = getCurrentView();
		return view instanceof ZLTextView ? (ZLTextView) view : null;
	}

	// ---------- listeners and settings ----------

	public void setOnClickCenterAreaListener(OnClickCenterAreaListener listener) {
		myOnClickCenterAreaListener = listener;
	}

	public void setOnWidgetDrawListener(WidgetDrawListener listener) {
		myWidgetDrawListener = listener;
	}

	public void setOnSelectTextListener(OnSelectTextListener listener) {
		myOnSelectTextListener = listener;
	}

	public byte getFlipEffect() {
		return myFlipEffect;
	}

	public void setFlipEffect(byte effect) {
		myFlipEffect = effect;
	}

	public void setTurnPageEnable(boolean enable) {
		myTurnPageEnabled = enable;
	}

	/** While locked, pages are neither turned nor selected. */
	public void lock() {
		myLocked = true;
	}

	public void unlock() {
		myLocked = false;
	}

	/** The colour profile shown; its background is the back of a turning page. */
	public void setCurrentThemeType(String profileName) {
		// Forcing the top byte to full makes the colour opaque whatever the option stores, so
		// 0x00FFFFFF becomes 0xFFFFFFFF.
		myPageBackColor = 0xff000000 | ColorProfile.get(profileName).BackgroundOption.getValue().getIntValue();
		postInvalidate();
	}

	// ---------- top menu ----------

	private ZLAndroidTopMenuView getTopMenu() {
		// Built on first use. The draw and touch paths check for null instead, so drawing alone
		// never builds the menu.
		if (myTopMenu == null) {
			myTopMenu = new ZLAndroidTopMenuView(this);
		}
		return myTopMenu;
	}

	public void addMenuButton(ZLAndroidTopMenuView.TopMenuBtn button) {
		getTopMenu().addMenuBtn(button);
	}

	/** Shows the top menu (and the progress bar) as the text view's top margin says. */
	public void refreshTopMenuAndBottomProgressbar() {
		if (getCurrentView() instanceof FBView) {
			getTopMenu().refreshState();
		}
		postInvalidate();
	}

	public void toggleTopMenuAndBottomProgressbar() {
		final ZLAndroidTopMenuView menu = getTopMenu();
		// The new state is the opposite of the shown one, and the text view's top margin is set to
		// match it.
		final boolean show = !menu.isVisible();
		if (show) {
			menu.show();
		} else {
			menu.hide();
		}
		final ZLView view = getCurrentView();
		if (view instanceof FBView) {
			((FBView) view).getTopMarginOption().setValue(show ? FBView.TOP_MARGIN_SHOW_MENU : FBView.MARGIN);
		}
		postInvalidate();
	}

	// ---------- selection ----------

	private void onSelectionChanged(ZLTextView view) {
		postInvalidate();
		if (myOnSelectTextListener != null) {
			// true asks for the start point, false for the end.
			myOnSelectTextListener.onSelectText(view.getSelectionPoint(true), view.getSelectionPoint(false));
		}
	}

	public boolean isTextSelected() {
		final ZLTextView view = getTextView();
		// A selection exists exactly when the view has a start cursor.
		return view != null && view.getSelectionStartCursor() != null;
	}

	public String getSelectedText() {
		final ZLTextView view = getTextView();
		return view == null ? null : view.getSelectedText();
	}

	public Point getSelectionStart() {
		final ZLTextView view = getTextView();
		return view == null ? null : view.getSelectionPoint(true);
	}

	public Point getSelectionEnd() {
		final ZLTextView view = getTextView();
		return view == null ? null : view.getSelectionPoint(false);
	}

	/** Clears the selection; the listener hears of its release (the reader hides its menu). */
	public void resetSelectionText() {
		final ZLTextView view = getTextView();
		if (view != null) {
			view.clearSelection();
		}
		mySelecting = false;
		postInvalidate();
		// onRelease is called even when there was no selection or no text view.
		if (myOnSelectTextListener != null) {
			myOnSelectTextListener.onRelease();
		}
	}

	/** The book's note whose text overlaps the selection, or null. */
	public Bookmark getDuplicateNote() {
		// Two ranges overlap when each starts no later than the other ends. So the note's start is
		// compared with the selection end, and the note's end with the selection start. A note
		// over paragraphs 3 to 5 matches a selection inside paragraph 4; a note ending in
		// paragraph 2 does not.
		final ZLTextView view = getTextView();
		final ZLTextWordCursor start = view == null ? null : view.getSelectionStartCursor();
		// No selection or no loaded book model leaves nothing to match.
		if (start == null || view.getBookModel() == null) {
			return null;
		}
		final ZLTextWordCursor end = view.getSelectionEndCursor();
		final long bookId = view.getBookModel().Book.getId();
		for (Bookmark note : Bookmark.bookmarks()) {
			if (note.hasNote() && note.getBookId() == bookId
					&& compare(note.getParagraphIndex(), note.getElementIndex(), note.getCharIndex(), end) <= 0
					&& compare(note.getEndParagraphIndex(), note.getEndElementIndex(), note.getEndCharIndex(), start) >= 0) {
				return note;
			}
		}
		return null;
	}

	/**
	 * Orders a position against a cursor by paragraph, then element, then character, answering -1,
	 * 0 or 1. For example, (4, 2, 7) against a cursor at (4, 3, 0) gives -1 at the element step.
	 */
	private static int compare(int paragraph, int element, int charIndex, ZLTextWordCursor cursor) {
		if (paragraph != cursor.getParagraphIndex()) {
			return paragraph < cursor.getParagraphIndex() ? -1 : 1;
		}
		if (element != cursor.getElementIndex()) {
			return element < cursor.getElementIndex() ? -1 : 1;
		}
		return charIndex == cursor.getCharIndex() ? 0 : (charIndex < cursor.getCharIndex() ? -1 : 1);
	}

	// ---------- drawing ----------

	private Bitmap getBitmap(int key) {
		Bitmap bitmap = BitmapStore.get(key);
		// A kept bitmap is reused only while it is not recycled and matches the widget's current
		// size; otherwise it is replaced, so a new size brings new bitmaps.
		if (bitmap != null && (bitmap.isRecycled() || bitmap.getWidth() != getWidth() || bitmap.getHeight() != getHeight())) {
			BitmapStore.delete(key);
			bitmap = null;
		}
		if (bitmap == null) {
			// RGB_565 has no alpha, so everything painted into these bitmaps is opaque.
			bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.RGB_565);
			BitmapStore.put(key, bitmap);
		}
		return bitmap;
	}

	private Bitmap paintPage(int key, int viewPage) {
		final Bitmap bitmap = getBitmap(key);
		// Remembering which bitmap holds which page lets drawScrolling use them without going back
		// to the store.
		if (key == MAIN_BITMAP) {
			myMainBitmap = bitmap;
		} else {
			mySecondaryBitmap = bitmap;
		}
		final ZLView view = getCurrentView();
		final ZLAndroidPaintContext context = ZLAndroidPaintContext.Instance();
		// The shared paint context points at this bitmap only for the length of view.paint and is
		// released afterwards.
		context.beginPaint(new Canvas(bitmap));
		context.setSize(getWidth(), getHeight(), 0);
		if (view != null) {
			view.paint(viewPage);
		} else {
			// With no view, the page is just the back colour.
			context.clear(myPageBackColor);
		}
		context.endPaint();
		return bitmap;
	}

	public void clearCache() {
		// Dropping both references and both store entries makes the next draw create and paint
		// fresh bitmaps.
		myMainBitmap = mySecondaryBitmap = null;
		BitmapStore.delete(MAIN_BITMAP);
		BitmapStore.delete(SECONDARY_BITMAP);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// A turn in progress is dropped without telling the view it finished, since its bitmaps no
		// longer fit.
		stopScrolling(false);
		if (myTopMenu != null) {
			myTopMenu.refreshScreenOrientation();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		final int w = getWidth();
		final int h = getHeight();
		// Nothing is drawn before layout gives a size, because a bitmap of zero width or height
		// cannot be created.
		if (w <= 0 || h <= 0) {
			return;
		}
		if (myScrollPage == 0) {
			// At rest, the current page is repainted into the main bitmap on every draw.
			canvas.drawBitmap(paintPage(MAIN_BITMAP, ZLView.PAGE_CURRENT), 0, 0, myPaint);
		} else {
			if (myAnimating) {
				// Moves the edge one step. The turn ends when the manager stops or when the edge
				// reaches the side it is heading for.
				final boolean going = myEffectManager.animate(myEdge);
				final boolean next = myScrollPage == ZLView.PAGE_NEXT;
				// The edge heads right when a next-page turn drops back or a previous-page turn
				// completes, and heads left otherwise.
				final boolean towardsEnd = myEffectManager.isDropBack() == next;
				if (!going || (towardsEnd ? myEdge.x >= w : myEdge.x <= 0)) {
					// Only a completed turn, not a drop-back, tells the view to move to the new
					// page, before the current page is painted again.
					stopScrolling(!myEffectManager.isDropBack());
					canvas.drawBitmap(paintPage(MAIN_BITMAP, ZLView.PAGE_CURRENT), 0, 0, myPaint);
					drawDecorations(canvas);
					return;
				}
				// Asking for another frame keeps the animation going.
				postInvalidate();
			}
			drawScrolling(canvas, w, h);
		}
		drawDecorations(canvas);
	}

	/** The current page and the one turned to (in the secondary bitmap), with the edge at myEdge.x. */
	private void drawScrolling(Canvas canvas, int w, int h) {
		final Bitmap current = myMainBitmap;
		final Bitmap other = mySecondaryBitmap;
		// The edge is clamped to the screen, so a drag 50 pixels past the right side still draws
		// it at w.
		final int edge = (int) Math.max(0, Math.min(w, myEdge.x));
		final boolean next = myScrollPage == ZLView.PAGE_NEXT;
		// the page on the left of the edge moves, the one on the right comes or stays
		final Bitmap left = next ? current : other;
		final Bitmap right = next ? other : current;
		if (myFlipEffect == ZLAndroidPreviewWidget.FLIP_MODE_HORIZONTAL_SCROLLING) {
			// Both pages slide together: with w 480 and edge 300, the left page is drawn from -180
			// and the right page from 300.
			canvas.drawBitmap(left, edge - w, 0, myPaint);
			canvas.drawBitmap(right, edge, 0, myPaint);
		} else {
			// In the folding mode, the right page lies underneath and the left page is clipped to
			// the part left of the edge.
			canvas.drawBitmap(right, 0, 0, myPaint);
			canvas.save();
			canvas.clipRect(0, 0, edge, h);
			canvas.drawBitmap(left, 0, 0, myPaint);
			canvas.restore();
			// the back of the turned part of the page
			final int back = Math.min(edge, (w - edge) / 2);
			myFillPaint.setColor(myPageBackColor);
			canvas.drawRect(edge, 0, edge + back, h, myFillPaint);
			myShadow.setBounds(edge + back, 0, edge + back + 30, h);
			myShadow.draw(canvas);
		}
	}

	/** The top menu, and the reading progress under the text while the menu is shown. */
	private void drawDecorations(Canvas canvas) {
		if (myTopMenu != null && myTopMenu.isVisible()) {
			myTopMenu.onDrawTopMenu(canvas);
			final ZLView view = getCurrentView();
			if (view != null) {
				// Kept at least 1 so that the division below never divides by zero.
				final int full = Math.max(1, view.getScrollbarFullSize(ZLView.PAGE_CURRENT));
				final int position = view.getScrollbarThumbPosition(ZLView.PAGE_CURRENT);
				myFillPaint.setColor(0x80808080);
				// Widened to long so that width times position cannot overflow int. For example,
				// width 480 at position 30 of 120 fills 120 pixels.
				canvas.drawRect(0, getHeight() - PROGRESS_BAR_HEIGHT, (long) getWidth() * position / full, getHeight(), myFillPaint);
			}
		}
		final ZLApplication application = ZLApplication.Instance();
		if (application != null) {
			// The application and the draw listener are told after every draw, including the draw
			// that ends a turn.
			application.onRepaintFinished();
		}
		if (myWidgetDrawListener != null) {
			myWidgetDrawListener.onDrawComplete();
		}
	}

	// ---------- turning pages ----------

	private boolean isAnimated() {
		// Animation needs both a non-zero flip effect and the global animate option.
		return myFlipEffect != 0 && ScrollingPreferences.Instance().AnimateOption.getValue();
	}

	/** The pages are laid out for the paint context's size, which other views share. */
	private void useSize() {
		// Called before turns and touch handling, because other views share the paint context and
		// may have set another size.
		ZLAndroidPaintContext.Instance().setSize(getWidth(), getHeight(), 0);
	}

	/** Starts turning to the page; false when there is none. */
	private boolean startScrolling(int viewPage) {
		final ZLTextView view = getTextView();
		useSize();
		// Fails when there is no text view or the view has no page in that direction; myScrollPage
		// is then left unchanged.
		if (view == null || !view.canScroll(viewPage == ZLView.PAGE_NEXT)) {
			return false;
		}
		myScrollPage = viewPage;
		// Both pages are painted now, before any drag, so drawScrolling only copies bitmaps.
		paintPage(MAIN_BITMAP, ZLView.PAGE_CURRENT);
		paintPage(SECONDARY_BITMAP, viewPage);
		// The edge starts on the side the new page comes from: the right for the next page, the
		// left for the previous one.
		myEdge.set(viewPage == ZLView.PAGE_NEXT ? getWidth() : 0, myDownY);
		return true;
	}

	private void stopScrolling(boolean done) {
		final ZLView view = getCurrentView();
		// done is false for cancelled or dropped-back turns, so the view keeps its page.
		if (done && view != null && myScrollPage != 0) {
			view.onScrollingFinished(myScrollPage);
		}
		myScrollPage = 0;
		myAnimating = false;
	}

	/** Lets the turning page go: it completes unless it was dragged less than half way. */
	private void animateScrolling(boolean complete) {
		// The division adds 1 for a next-page turn and 2 for an edge in the lower half. A
		// next-page turn at y 600 on an 800-pixel-high screen gives 3.
		final byte division = (byte) ((myScrollPage == ZLView.PAGE_NEXT ? 1 : 0) + (myEdge.y > getHeight() / 2 ? 2 : 0));
		// A new PointF gives the manager the start point without sharing myEdge, which animate
		// updates later.
		myEffectManager.applyAnimation(new PointF(myEdge.x, myEdge.y), division, false, getWidth(), getHeight(), complete);
		myAnimating = true;
		postInvalidate();
	}

	/** Turns one page forward or back, animated when animation is on. */
	public void turnPage(boolean forward) {
		// Ignored while locked, disabled or already turning.
		if (myLocked || !myTurnPageEnabled || myScrollPage != 0) {
			return;
		}
		final int page = forward ? ZLView.PAGE_NEXT : ZLView.PAGE_PREVIOUS;
		// Key and tap turns use the middle height as the press point; the edge and the division
		// start from it.
		myDownY = getHeight() / 2;
		if (startScrolling(page)) {
			if (isAnimated()) {
				animateScrolling(true);
			} else {
				// Without animation, the turn completes at once and the next draw shows the new
				// page.
				stopScrolling(true);
				postInvalidate();
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Volume down turns forward and volume up turns back. Both keys are consumed, so the
		// volume is not changed.
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			turnPage(keyCode == KeyEvent.KEYCODE_VOLUME_DOWN);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The top menu sees each touch first; a touch it handles goes no further.
		if (myTopMenu != null && myTopMenu.onTouchEvent(event)) {
			return true;
		}
		useSize();
		final int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
		final float x = event.getX(), y = event.getY();
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// A press during an animation is ignored and starts no long-press timer.
				if (myAnimating) {
					return true;
				}
				myDownX = x;
				myDownY = y;
				myMoved = false;
				postDelayed(myLongPress, ViewConfiguration.getLongPressTimeout());
				return true;
			case MotionEvent.ACTION_MOVE:
				// Moves within the touch slop of the press point are ignored until the first one
				// that goes beyond it.
				if (!myMoved && Math.abs(x - myDownX) < slop && Math.abs(y - myDownY) < slop) {
					return true;
				}
				myMoved = true;
				removeCallbacks(myLongPress);
				if (mySelecting) {
					final ZLTextView view = getTextView();
					if (view != null) {
						view.extendSelectionTo((int) x, (int) y);
						onSelectionChanged(view);
					}
				} else if (myScrollPage == 0 && !myAnimating && !myLocked && myTurnPageEnabled && isAnimated()
						&& !isTextSelected()) {
					startScrolling(x < myDownX ? ZLView.PAGE_NEXT : ZLView.PAGE_PREVIOUS);
				}
				// The edge is offset from its start side by the drag distance. A next-page drag
				// from x 400 to 250 on a 480-wide screen puts it at 480 + 250 - 400 = 330.
				if (myScrollPage != 0 && !myAnimating) {
					myEdge.set((myScrollPage == ZLView.PAGE_NEXT ? getWidth() : 0) + x - myDownX, y);
					postInvalidate();
				}
				return true;
			case MotionEvent.ACTION_UP:
				removeCallbacks(myLongPress);
				// Releasing ends a selection drag but keeps the selection.
				if (mySelecting) {
					mySelecting = false;
				} else if (myScrollPage != 0 && !myAnimating) {
					animateScrolling(false);
				} else if (myMoved) {
					// Without animation, a swipe beyond the slop turns the page on release
					// instead; a swipe to the left goes forward.
					if (!isAnimated() && !isTextSelected() && Math.abs(x - myDownX) > slop) {
						turnPage(x < myDownX);
					}
				} else if (!myAnimating) {
					// A release with no move counts as a tap.
					onTap(x);
				}
				return true;
			case MotionEvent.ACTION_CANCEL:
				removeCallbacks(myLongPress);
				mySelecting = false;
				// A cancelled drag is let go like a release, so the page is not left half turned.
				if (myScrollPage != 0 && !myAnimating) {
					animateScrolling(false);
				}
				return true;
		}
		return true;
	}

	private void onTap(float x) {
		// A tap with a selection only clears it. Otherwise x picks a third: on a width of 480,
		// below 160 turns back, above 320 turns forward, and between goes to the listener.
		if (isTextSelected()) {
			resetSelectionText();
		} else if (x < getWidth() / 3) {
			turnPage(false);
		} else if (x > getWidth() * 2 / 3) {
			turnPage(true);
		} else if (myOnClickCenterAreaListener != null) {
			myOnClickCenterAreaListener.onClick();
		}
	}
}
