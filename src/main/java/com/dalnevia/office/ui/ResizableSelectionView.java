/*
 * Frames one central view with a selection box that the user can move or resize by touch, and adds
 * a delete button, an optional text button and movable control points. `initialize` must run
 * first, because the constructor allocates nothing and every rectangle, icon and paint is created
 * there. A touch is hit-tested in `onInterceptTouchEvent` and recorded by `handleAction`. Each
 * move rebuilds `workingSize` from the `startSize` snapshot in `applyDrag`, clamps it to
 * `maxLimits` in `moveOrResize`, and commits it through `setCurrentSizeInternal`, which derives
 * every other rectangle from `currentSize`. Results reach subclasses through the empty hook
 * methods such as `onSizeChanged`, `onDeleteClick` and `onPointMoved`.
 */
package com.dalnevia.office.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.dalnevia.office.officeCommon.R;
import com.dalnevia.office.powerpoint.HandleDrawable;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class ResizableSelectionView extends ViewGroup {

	/**
	 * While this constant is true, the equal-padding check in initialize does not run.
	 */
	private static final boolean assertionsDisabled = true;

	public HandleDrawable background;
	public Drawable overlayDrawable;
	private Paint paint;
	/**
	 * Edge and corner strip width used by hitTest and hitEdge, set to 1.8 times padding.
	 */
	private int handleSize;
	/**
	 * Taken from the background drawable's top padding; it is the gap between currentSize and
	 * paddedBounds on every side.
	 */
	protected int padding;
	public int extraPadding;

	/** Bounds that the selection must stay within. */
	public RectF maxLimits;
	/**
	 * Set true by applyDrag whenever a move, resize or control-point drag is applied, read by
	 * isChanged and cleared only through setHasChange.
	 */
	public boolean changed;
	/**
	 * Smallest width and height that moveOrResize keeps while resizing; it also widens boundsRect
	 * so the touch area stays usable for small selections.
	 */
	public int minSize;
	public BitmapDrawable deleteIcon, textIcon;
	/**
	 * Serves both as the delete icon's draw bounds and as its hit rectangle in hitTest.
	 */
	public Rect deleteBounds;
	private Rect textIconBounds;
	/**
	 * Touch area of the frame: paddedBounds shrunk by padding/2 on each side and grown by
	 * minSize/2.
	 */
	public RectF boundsRect;
	/**
	 * currentSize grown by padding on every side; the background frame is drawn in it and control
	 * points are placed relative to it.
	 */
	public Rect paddedBounds;
	public Context context;
	
	protected boolean keepAspect;
	public ArrayList<ControlPoint> handles;
	protected boolean deleteVisible;

	public boolean touching = false;
	/**
	 * Raw down coordinates, used for the touch-slop test and for the offset of a plain move.
	 */
	public float downX = 0;
	public float downY = 0;

	protected boolean dragging;
	/**
	 * Down coordinates after transformEvent, used for resize deltas, which are taken from the
	 * mapped event.
	 */
	public float mappedDownX = 0;
	public float mappedDownY = 0;
	/**
	 * Result of the last hitTest: a combination of the edge flags below, INSIDE, 128 for delete,
	 * 1024 for the text button, 2048 for a control point, or 0 for a miss.
	 */
	public int hitArea = 0;
	public int activeHandleIndex;
	public int pendingOffset;

	public boolean textButtonEnabled = false;
	public boolean active = false;

	/** Size of the selection when the touch went down. */
	public RectF startSize;
	/**
	 * Committed selection rectangle; the central view is measured and laid out to exactly this
	 * rectangle.
	 */
	public RectF currentSize;
	/**
	 * Scratch rectangle rebuilt from startSize on every move, clamped, then copied into
	 * currentSize.
	 */
	public RectF workingSize;

	protected boolean longPressEnabled = false;
	protected LongPressTimer longPressTimer = new LongPressTimer();
	public View centralView;
	/**
	 * The hooks below do nothing here; subclasses override them to react to clicks, point drags,
	 * long presses and committed sizes.
	 */
	public void onDeleteClick() {}
	public void onPointMoved(int pointIndex, float xFraction, float yFraction) {}
	public void onTextClick() {}
	public void onSizeChanged(RectF newSize) {}
	/**
	 * Maps an event into the selection's coordinate space; the default returns the event
	 * unchanged. Hit tests and resize deltas use the mapped event, while the slop test and plain
	 * moves use the raw one.
	 */
	public MotionEvent transformEvent(MotionEvent event) {return event;}
	public void onPointPressed(boolean pointPressed) {}
	public void onLongPress() {}
	/**
	 * Holds the pending long-press task and its fired flag. The task runs on the Timer thread, so
	 * task and fired are read and changed while holding this object's lock.
	 */
	public final class LongPressTimer
	{
		Timer timer = new Timer();
		public volatile boolean fired = false;
		TimerTask task;

		protected LongPressTimer()
		{
		}

		/**
		 * Does nothing when no task is pending; otherwise it clears fired, cancels the task and
		 * drops it, so a run already in progress fails its identity check and skips the callback
		 * or the fired flag.
		 */
		public final synchronized void cancelLongPress()
		{
			if (task == null)
				return;

			fired = false;

			task.cancel();
			task = null;
		}
	}
	/**
	 * An extra draggable point placed by fractions of the inner area (paddedBounds minus padding):
	 * fraction 0 maps to the inner left or top edge, and 1 to the inner right or bottom edge.
	 */
	public final class ControlPoint {
		public Rect bounds;
		BitmapDrawable icon;
		public float xFraction, yFraction;

		public ControlPoint(float xFraction, float yFraction) {
			this.xFraction = xFraction;
			this.yFraction = yFraction;
			this.bounds = new Rect();
			// Each point loads its own icon through the enclosing view's context.
			this.icon = (BitmapDrawable) getContext().getResources().getDrawable(R.drawable.tb_s_rdot);
		}

	}
	
	/**
	 * Only calls super; initialize must be called before any drawing, layout or touch, since all
	 * rectangles are still null.
	 */
	public ResizableSelectionView(Context context) {
		super(context);
	}

	/**
	 * Allocates all state, then applies the optional limits and size. padding, handleSize and
	 * minSize are set before setCurrentSize because setCurrentSizeInternal reads them along with
	 * the icons.
	 */
	public void initialize(Context ctxt, final View view, RectF initialSize, RectF maximumSize) {
		changed = false;
		active = true;
		deleteVisible = true;
		currentSize = new RectF();
		paddedBounds = new Rect();

		workingSize = new RectF();
		startSize = new RectF();
		maxLimits = new RectF();
		deleteBounds = new Rect();
		textIconBounds = new Rect();

		handles = new ArrayList<ControlPoint>();
		background = new HandleDrawable(ctxt);
		deleteIcon = (BitmapDrawable) ctxt.getResources().getDrawable(R.drawable.tb_s_delete);
		textIcon = (BitmapDrawable) ctxt.getResources().getDrawable(R.drawable.word_text_icon);

		// With a null maximumSize, maxLimits stays the freshly allocated empty rectangle, and
		// moveOrResize still clamps against it.
		if (maximumSize != null)
			setMaxLimits(maximumSize);

		this.centralView = view;
		paint = new Paint();
		paint.setColor(Color.BLUE);
		paint.setStrokeWidth(1);
		paint.setStyle(Paint.Style.STROKE);

		touching = false;
		boundsRect = new RectF();
		Rect backgroundPadding = new Rect();
		background.getPadding(backgroundPadding);
		background.getHandlePaint().setFilterBitmap(true);

		if (!assertionsDisabled)
			if (backgroundPadding.top != backgroundPadding.left || backgroundPadding.right != backgroundPadding.bottom || backgroundPadding.left != backgroundPadding.right)
				throw new AssertionError();

		padding = backgroundPadding.top;
		// For example, a padding of 20 gives a handleSize of 36.
		handleSize = (int) (1.8f * padding);

		minSize = handleSize;
		if (initialSize != null)
			setCurrentSize(initialSize);
		this.context = ctxt;

		// Existing layout params are kept; match-parent params are supplied only when none are
		// set.
		ViewGroup.LayoutParams ownParams = getLayoutParams();
		if (ownParams == null) {
			ownParams = new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		}
		setLayoutParams(ownParams);

		// Wrap-content params are set on the central view, but onMeasure later measures it with
		// exact specs from currentSize.
		ViewGroup.LayoutParams childParams = new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		view.setLayoutParams(childParams);
	}

	/**
	 * Clearing active also stops drawing the controls, measuring and laying out the central view,
	 * and intercepting touches.
	 */
	public void hideChildren() {
		this.active = false;
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).setVisibility(View.INVISIBLE);
		}
	}

	public RectF getCurrentSize() {
		return currentSize;
	}

	public boolean isChanged() {
		return changed;
	}

	public void setHasChange(boolean v) {
		changed = v;
	}

	/**
	 * Classifies a coordinate along one edge. For example, with edgeMin 100, edgeMiddle 200,
	 * edgeMax 300 and handleSize 36: 120 gives NearStart, 190 gives Middle (182 to 218), 280 gives
	 * NearEnd, and 150 gives 0. NearStart is checked first, so it wins where the zones overlap on
	 * short edges.
	 */
	private int hitEdge(float pos, int edgeMin, int edgeMiddle, int edgeMax) {
		if (pos < edgeMin + handleSize)
			return NearStart;
		else if (pos > edgeMiddle - handleSize / 2 && pos < edgeMiddle + handleSize / 2) {
			return Middle;
		}
		else if (pos > edgeMax - handleSize)
			return NearEnd;
		return 0;
	}

	/**
	 * Checks in priority order: the delete button, the text button (only when enabled), the
	 * control points in list order, and then the frame. A miss returns 0.
	 */
	public int hitTest(float x, float y) {
		if (deleteBounds.contains((int) x, (int) y))
			return 128;

		if (textButtonEnabled && textIconBounds.contains((int) x, (int) y))
			return 1024;

		if (handles.size() != 0) {
			for (int i = 0; i < handles.size(); i++) {
				if (handles.get(i).bounds.contains((int) x, (int) y)) {
					activeHandleIndex = i;
					return 2048;
				}
			}
		}
		
		int res = 0;
		int xCenter = 0;
		int yCenter = 0;

		// The left strip is tested before top, right and bottom, so a corner point is first
		// classed by one strip and then refined along that edge below.
		if (!boundsRect.contains(x, y)) {
			res = 0;
		}
		else if (x > boundsRect.left && x < boundsRect.left + handleSize) {
			res = LEdge;
		}
		else if (y > boundsRect.top && y < boundsRect.top + handleSize)
			res = TEdge;
		else if (x < boundsRect.right && x > boundsRect.right - handleSize) {
			res = REdge;
		}
		else if (y < boundsRect.bottom && y > boundsRect.bottom - handleSize) {
			res = BEdge;
		}
		else {
			res = INSIDE;
		}

		// Only the centre of the axis being refined is needed, so the other one stays 0.
		switch (res) {
		case TEdge:
		case BEdge:
			xCenter = (int) boundsRect.centerX();
			break;
		case LEdge:
		case REdge:
			yCenter = (int) boundsRect.centerY();
			break;
		default:
			break;
		}

		// For a top or bottom hit, the x position is refined: near an end gives a corner such as
		// TEdge|LEdge (5), near the centre gives TEdge|Middle (33), and elsewhere the plain edge
		// remains, which updateCursor and applyDrag treat as a move.
		if (res != LEdge && res != REdge) {
			if (res != INSIDE) {
				switch (res) {
				case TEdge:
				case BEdge:
					int hEdgeHit = hitEdge(x, (int) boundsRect.left, xCenter, (int) boundsRect.right);
					return hEdgeHit == NearStart ? res | LEdge : hEdgeHit == NearEnd ? res | REdge : res | hEdgeHit;
				default:
					return 0;
				}
			}
			else
				return INSIDE;
		}

		// For a left or right hit, the y position is refined. For example, with boundsRect
		// 100..300 on both axes and handleSize 36, point (110, 200) is LEdge, hitEdge returns
		// Middle, and the result is LEdge|Middle (36).
		int vEdgeHit = hitEdge(y, (int) boundsRect.top, yCenter, (int) boundsRect.bottom);
		return vEdgeHit == NearStart ? res | TEdge : vEdgeHit == NearEnd ? res | BEdge : res | vEdgeHit;

	}

	public void setCurrentSize(RectF size) {
		setCurrentSizeInternal(size);
	}

	/**
	 * Every derived rectangle is recomputed from sizeRect in dependency order: paddedBounds, then
	 * boundsRect, then the button rectangles, and the control points last.
	 */
	public void setCurrentSizeInternal(RectF sizeRect) {
		currentSize.set(sizeRect);
		paddedBounds.set(	(int) sizeRect.left - padding,
				(int) sizeRect.top - padding,
				(int) sizeRect.right + padding,
				(int) sizeRect.bottom + padding);
		background.setBounds(paddedBounds);
		// For example, currentSize 100..300, padding 20 and minSize 36 give paddedBounds 80..320
		// and boundsRect 72..328.
		boundsRect.set(paddedBounds.left + (padding / 2) - minSize / 2,
				paddedBounds.top + (padding / 2) - minSize / 2,
				paddedBounds.right - (padding / 2) + minSize / 2,
				paddedBounds.bottom - (padding / 2) + minSize / 2);

		// The delete button starts just above and to the left of boundsRect; placeDeleteButton
		// then corrects only its horizontal position.
		deleteBounds.set((int) boundsRect.left - deleteIcon.getBitmap().getWidth(),
				(int) boundsRect.top - deleteIcon.getBitmap().getHeight(),
				(int) boundsRect.left,
				(int) boundsRect.top);
		placeDeleteButton(paddedBounds);
		deleteIcon.setBounds(deleteBounds);

		// Centres the text icon horizontally above boundsRect, at its bitmap size.
		textIconBounds.set((int) boundsRect.centerX() - (textIcon.getBitmap().getWidth()) / 2,
				(int) boundsRect.top - textIcon.getBitmap().getHeight(),
				(int) boundsRect.centerX() + (textIcon.getBitmap().getWidth()) / 2,
				(int) boundsRect.top);
		textIcon.setBounds(textIconBounds);

		layoutHandles();
	}

	/**
	 * Each point's touch rectangle extends twice hSize around the point, and its icon is inset by
	 * hSize. For example, a 20-pixel bitmap gives hSize 10, a 40x40 touch area and a 20x20 icon.
	 */
	protected final void layoutHandles() {
		for (int i = 0; i < handles.size(); i++) {
			ControlPoint handle = handles.get(i);
			int hSize = handle.icon.getBitmap().getWidth() / 2;
			handle.bounds.set((int) ((paddedBounds.width() - padding * 2) * handle.xFraction + padding + paddedBounds.left - hSize * 2),
					(int) ((paddedBounds.height() - padding * 2) * handle.yFraction + padding + paddedBounds.top - hSize * 2),
					(int) ((paddedBounds.width() - padding * 2) * handle.xFraction + padding + paddedBounds.left + hSize * 2),
					(int) ((paddedBounds.height() - padding * 2) * handle.yFraction + padding + paddedBounds.top + hSize * 2));
			handle.icon.setBounds(	handle.bounds.left + hSize,
					handle.bounds.top + hSize,
					handle.bounds.right - hSize,
					handle.bounds.bottom - hSize);
		}
	}

	public void setMaxLimits(RectF maxBounds) {
		maxLimits.set(maxBounds);
	}

	/**
	 * Children are drawn first, so the overlay and controls appear on top; nothing extra is drawn
	 * while inactive.
	 */
	@Override
	public void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (!active)
			return;
		drawContent(canvas);
	}

	public final void drawOverlay(Canvas canvas) {
		if (overlayDrawable != null)
			overlayDrawable.draw(canvas);
	}

	/**
	 * The order sets the stacking: delete and text buttons, then the frame background, with the
	 * control points drawn last on top.
	 */
	public void drawControls(Canvas canvas) {
		drawDeleteButton(canvas);
		if (textButtonEnabled)
			textIcon.draw(canvas);
		background.draw(canvas);
		drawHandles(canvas);
	}

	public void drawDeleteButton(Canvas canvas) {
		if (deleteVisible)
			deleteIcon.draw(canvas);
	}

	public void drawHandles(Canvas canvas) {
		for (ControlPoint handle : handles)
			handle.icon.draw(canvas);
	}

	public void drawContent(Canvas canvas) {
		drawOverlay(canvas);
		drawControls(canvas);
	}

	/**
	 * Requests both a new layout and a redraw, so the central view picks up a changed currentSize.
	 */
	public void refresh() {
		requestLayout();
		invalidate();
	}

	/**
	 * Instead of scrolling content, shifts every rectangle, including maxLimits, by the offset.
	 * Control points are shifted directly rather than relaid out from their fractions, and the
	 * central view is laid out again at the moved currentSize.
	 */
	@Override
	public void scrollBy(int offX, int offY) {
		currentSize.offset(offX, offY);
		paddedBounds.offset(offX, offY);
		background.setBounds(paddedBounds);
		maxLimits.offset(offX, offY);
		boundsRect.offset(offX, offY);
		deleteBounds.offset(offX, offY);
		placeDeleteButton(paddedBounds);

		deleteIcon.setBounds(deleteBounds);
		for (ControlPoint handle : handles) {
			handle.bounds.offset(offX, offY);
			int hSize = handle.icon.getBitmap().getWidth() / 2;
			handle.icon.setBounds(	handle.bounds.left + hSize,
					handle.bounds.top + hSize,
					handle.bounds.right - hSize,
					handle.bounds.bottom - hSize);
		}
		textIconBounds.offset(offX, offY);
		textIcon.setBounds(textIconBounds);
		layoutCentralView();
	}

	/** Moves the delete button left of the given bounds, or to the left border when there is no room. */
	private void placeDeleteButton(Rect parentBounds) {
		// For example, with parent left 50 and delete width 30, the button spans 20..50. If parent
		// left is 0 or less, the button aligns with it. In between, it is pinned at x 0.
		if (parentBounds.left > deleteBounds.width()) {
			deleteBounds.offsetTo(parentBounds.left - deleteBounds.width(), deleteBounds.top);
		}
		else if (parentBounds.left <= 0) {
			deleteBounds.offsetTo(parentBounds.left, deleteBounds.top);
		}
		else {
			deleteBounds.offsetTo(0, deleteBounds.top);
		}
	}

	/**
	 * Before initialize, currentSize is null, so only the default measuring happens; otherwise the
	 * central view gets exact specs matching currentSize.
	 */
	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (this.currentSize == null)
			return;
		if (!active)
			return;
		int cWidthSpec = MeasureSpec.makeMeasureSpec((int) this.currentSize.width(), MeasureSpec.EXACTLY);
		int cHeightSpec = MeasureSpec.makeMeasureSpec((int) this.currentSize.height(), MeasureSpec.EXACTLY);
		this.centralView.measure(cWidthSpec, cHeightSpec);
	}

	/**
	 * The given bounds are ignored; the central view always goes to currentSize.
	 */
	@Override
	public void onLayout(boolean changed, int l, int t, int r, int b) {
		if (!active)
			return;
		layoutCentralView();
	}

	public final void layoutCentralView() {
		this.centralView.layout((int) this.currentSize.left,
				(int) this.currentSize.top,
				(int) this.currentSize.right,
				(int) this.currentSize.bottom);
	}

	/**
	 * Snapshots both raw and mapped down points and the current size; every later move is computed
	 * from these rather than incrementally.
	 */
	public void recordTouchDown(MotionEvent ev) {
		MotionEvent mapped = transformEvent(ev);
		dragging = false;
		downX = ev.getX();
		downY = ev.getY();
		mappedDownX = mapped.getX();
		mappedDownY = mapped.getY();
		startSize.set(currentSize);
	}

	/**
	 * hitArea is recomputed from the mapped event each time this method is called.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (!active)
			return false;

		MotionEvent mapped = transformEvent(ev);
		hitArea = hitTest(mapped.getX(), mapped.getY());
		return handleAction(ev);
	}

	/**
	 * Claims the event (returns true) unless no touch is in progress and the hit test missed. Only
	 * ACTION_DOWN records state and shows the cursor overlay.
	 */
	public boolean handleAction(MotionEvent ev) {
		int action = ev.getAction();
		if (!touching && hitArea <= 0)
			return false;
		if (action == MotionEvent.ACTION_DOWN) {
			recordTouchDown(ev);
			updateCursor();
			if (this.longPressEnabled) {
				// Long press is scheduled only for touches inside the frame, not on edges, corners
				// or buttons.
				if (hitArea == INSIDE) {
					// The task runs on the Timer thread, so onLongPress runs there too. The
					// identity checks under the lock make a cancelled or replaced task do nothing,
					// and fired is set only if the task is still current after the callback.
					final LongPressTimer pressTimer = longPressTimer;
					pressTimer.cancelLongPress();
					pressTimer.task = new TimerTask() {
						@Override
						public final void run() {
							synchronized (pressTimer) {
								if (pressTimer.task != this)
									return;
							}
							onLongPress();
							synchronized (pressTimer) {
								if (pressTimer.task == this)
									pressTimer.fired = true;
							}
						}
					};
					pressTimer.fired = false;
					pressTimer.timer.schedule(pressTimer.task, ViewConfiguration.getLongPressTimeout());
				}
			}
			touching = true;
		}
		return true;
	}

	public View getCentralView() {
		return this.centralView;
	}

	/**
	 * The delete button reaches furthest up and left, so the left and top overhang past maxLimits
	 * is measured from deleteBounds; a value of 0 means no overhang.
	 */
	public int getInvisibleLeft() {
		if (maxLimits.left > deleteBounds.left)
			return (int) (maxLimits.left - deleteBounds.left);
		return 0;
	}

	public int getInvisibleTop() {
		if (maxLimits.top > deleteBounds.top)
			return (int) (maxLimits.top - deleteBounds.top);
		return 0;
	}

	/**
	 * The right and bottom overhang is measured from boundsRect, the frame's outermost touch area
	 * on those sides.
	 */
	public int getInvisibleRight() {
		if (maxLimits.right < boundsRect.right)
			return (int) (boundsRect.right - maxLimits.right);
		return 0;
	}

	public int getInvisibleBottom() {
		if (maxLimits.bottom < boundsRect.bottom)
			return (int) (boundsRect.bottom - (int) maxLimits.bottom);
		return 0;
	}
	
	/**
	 * These four return the edges of the touch area boundsRect, not of currentSize.
	 */
	public float getMostLeft()
	{
		return boundsRect.left;
	}
	
	public float getMostTop()
	{
		return boundsRect.top;
	}
	
	public float getMostRight()
	{
		return boundsRect.right;
	}
	
	public float getMostBottom()
	{
		return boundsRect.bottom;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if ((this.longPressEnabled) && (this.longPressTimer.fired)) {
			int firedAction = ev.getAction();
			if (firedAction == MotionEvent.ACTION_UP || firedAction == MotionEvent.ACTION_CANCEL)
				handleTouchCancel(ev);
			return false;
		}
		if (touching) {
			switch (ev.getAction()) {
			// ACTION_UP falls through into ACTION_CANCEL, so both end the touch and cancel a
			// pending long press.
			case MotionEvent.ACTION_UP:
				handleTouchUp(ev);
			case MotionEvent.ACTION_CANCEL:
				handleTouchCancel(ev);
				break;
			case MotionEvent.ACTION_MOVE:
				// A move is applied only while the raw point lies between 0 and this view's
				// getRight and getBottom.
				if ((ev.getX() >= 0) && (ev.getY() >= 0) &&
						(ev.getX() <= getRight()) && (ev.getY() <= getBottom())) {
					moveOrResize(ev, transformEvent(ev));
				}
				
				// While a control point is dragged, onPointPressed(true) is sent on every move
				// event.
				if ((this.dragging) && (this.hitArea == 2048))
					onPointPressed(true);
				break;
			}
			// Returns false once up or cancel has cleared touching.
			return this.touching;
		}
		else {
			return super.onTouchEvent(ev);	
		}
	}

	/**
	 * A button click counts only if the up event still hits the same button it went down on. Any
	 * other hit area, apart from control points, commits currentSize through onSizeChanged.
	 */
	public void handleTouchUp(MotionEvent ev) {
		ev = transformEvent(ev);
		if (this.hitArea == 128 && this.hitTest(ev.getX(), ev.getY()) == 128)
			onDeleteClick();
		else if (this.hitArea == 1024 && this.hitTest(ev.getX(), ev.getY()) == 1024) {
			textIcon = (BitmapDrawable) context.getResources().getDrawable(R.drawable.word_text_icon);
			textIcon.setBounds(textIconBounds);
			onTextClick();
		} else if (this.hitArea == 2048)
			onPointPressed(false);
		else if ((this.hitArea != 128) && (this.hitArea != 1024))
			onSizeChanged(this.currentSize);
		
		// Removes the cursor overlay that updateCursor set on the down event.
		overlayDrawable = null;
		invalidate();
	}

	public void handleTouchCancel(MotionEvent ev) {
		touching = false;
		longPressTimer.cancelLongPress();
	}

	/**
	 * Turns on bitmap filtering, because setOverlay scales the icon into a fixed 40x40 box.
	 */
	private void setOverlayResource(int drawableId) {
		Drawable drawable = (BitmapDrawable) context.getResources().getDrawable(drawableId);
		((BitmapDrawable) drawable).getPaint().setFilterBitmap(true);
		((BitmapDrawable) drawable).setFilterBitmap(true);

		setOverlay(drawable);
	}

	/**
	 * Centres a 40x40 box on the selection centre and shifts it inside this view's bounds before
	 * assigning the overlay.
	 */
	public final void setOverlay(Drawable drawable) {
		int centerX = (int) currentSize.centerX();
		int centerY = (int) currentSize.centerY();
		Rect iconBounds = new Rect();
		iconBounds.set(centerX - 20, centerY - 20, centerX + 20, centerY + 20);
		keepInParent(iconBounds);
		drawable.setBounds(iconBounds);
		overlayDrawable = drawable;
	}

	/**
	 * Shifts target without resizing it. The right and bottom checks run after left and top, so
	 * they win when target is larger than the view. For example, with getRight 500, a target
	 * spanning 480..520 moves to 460..500.
	 */
	public void keepInParent(Rect target) {
		int leftOffset = target.left;
		int topOffset = target.top;
		if (target.left < this.getLeft())
			leftOffset = this.getLeft();
		if (target.top < this.getTop())
			topOffset = this.getTop();
		if (target.right > this.getRight())
			leftOffset = getRight() - target.width();
		if (target.bottom > this.getBottom())
			topOffset = getBottom() - target.height();
		target.offsetTo(leftOffset, topOffset);
	}

	/**
	 * Clears the overlay drawable on a later pass of the UI thread.
	 */
	public final void clearOverlayLater() {
		// Clears the overlay and redraws from a runnable posted to the view, rather than
		// immediately.
		post(new Runnable() {
			public void run() {
				overlayDrawable = null;
				invalidate();
			}
		});
	}

	/**
	 * applyDrag fills workingSize. If it is too small or leaves maxLimits, a move is shifted back
	 * inside, with right and bottom winning over left and top. A resize is intersected with
	 * maxLimits, and each dragged edge is set minSize from the opposite edge when needed. For
	 * example, with maxLimits 0..500, a move to 480..560 shifts by -60 to 420..500.
	 */
	public void moveOrResize(MotionEvent start, MotionEvent current) {
		boolean moved = applyDrag(start, current);
		boolean enclosedInMax = workingSize.width() > minSize && workingSize.height() > minSize && maxLimits.contains(workingSize);
		if (!enclosedInMax) {
			if (moved) {
				float dx = 0;
				float dy = 0;
				if (workingSize.left < maxLimits.left)
					dx = maxLimits.left - workingSize.left;
				if (workingSize.top < maxLimits.top)
					dy = maxLimits.top - workingSize.top;
				if (workingSize.right > maxLimits.right)
					dx = maxLimits.right - workingSize.right;
				if (workingSize.bottom > maxLimits.bottom)
					dy = maxLimits.bottom - workingSize.bottom;
				workingSize.offset(dx, dy);
			} else {
				if (!maxLimits.contains(workingSize))
					workingSize.intersect(maxLimits);
				// For example, when dragging the left edge with right at 300 and minSize 36, left
				// is set to 264.
				if (workingSize.width() <= minSize) {
					if ((hitArea & LEdge) != 0)
						workingSize.left = workingSize.right - minSize;
					if ((hitArea & REdge) != 0)
						workingSize.right = workingSize.left + minSize;
				}
				if (workingSize.height() <= minSize) {
					if ((hitArea & TEdge) != 0)
						workingSize.top = workingSize.bottom - minSize;
					if ((hitArea & BEdge) != 0)
						workingSize.bottom = workingSize.top + minSize;
				}
			}
		}

		// Runs even when applyDrag returned false under the slop, in which case workingSize equals
		// startSize and the size is unchanged.
		this.updateCursor();
		applyChanges();
	}

	/**
	 * Commits workingSize as the new currentSize, then relayouts and redraws.
	 */
	public final void applyChanges() {
		setCurrentSizeInternal(workingSize);
		requestLayout();
		invalidate();
	}

	/** Limits the new size to the given aspect ratio when keepAspect is set. */
	private PointF constrainAspect(float newWidth, float newHeight, float aspect) {
		// Each dimension is capped by the other times the aspect, only when keepAspect is set. For
		// example, aspect 2 and a new size 300x100 give a constrainedWidth of 200, so the width
		// becomes 200 while the height stays 100.
		PointF res = new PointF();
		final float constrainedHeight = newWidth / aspect;
		final float constrainedWidth = newHeight * aspect;
		res.x = newWidth;
		res.y = newHeight;

		if (res.x > constrainedWidth && this.keepAspect) {
			res.x = constrainedWidth;
		}
		if (res.y > constrainedHeight && this.keepAspect) {
			res.y = constrainedHeight;
		}
		return res;
	}

	/**
	 * Chooses the overlay icon for hitArea. Plain edges and inside use the move icon, corners use
	 * the diagonals, and edge middles use the vertical or horizontal icon. Any other value, such
	 * as the button or point codes, leaves the overlay unchanged.
	 */
	public final void updateCursor() {
		switch (hitArea) {
		case TEdge:
		case BEdge:
		case LEdge:
		case REdge:
		case INSIDE:
			setOverlayResource(R.drawable.move);
			break;
		case TEdge | LEdge:
			setOverlayResource(R.drawable.resize_backward_diagonal);
			break;
		case BEdge | LEdge:
			setOverlayResource(R.drawable.resize_forward_diagonal);
			break;
		case TEdge | REdge:
			setOverlayResource(R.drawable.resize_forward_diagonal);
			break;
		case BEdge | REdge:
			setOverlayResource(R.drawable.resize_backward_diagonal);
			break;
		case TEdge | Middle:
			setOverlayResource(R.drawable.resize_vertical);
			break;
		case BEdge | Middle:
			setOverlayResource(R.drawable.resize_vertical);
			break;
		case LEdge | Middle:
			setOverlayResource(R.drawable.resize_horizontal);
			break;
		case REdge | Middle:
			setOverlayResource(R.drawable.resize_horizontal);
			break;
		default:
			break;
		}
	}

	/**
	 * Compares raw distance from the down point with the platform touch slop. Once dragging is
	 * set, this stays true for the rest of the gesture.
	 */
	protected final boolean exceedsTouchSlop(MotionEvent event) {
		float dx = event.getX() - downX;
		float dy = event.getY() - downY;
		dx = Math.abs(dx);
		dy = Math.abs(dy);
		int touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		return dragging || !(dx < touchSlop && dy < touchSlop);
	}

	/**
	 * Rebuilds workingSize from startSize each time, so deltas are absolute from the down point.
	 * It returns true only for moves, so moveOrResize shifts moves back inside the limits but
	 * clips resizes.
	 */
	public final boolean applyDrag(MotionEvent prev, MotionEvent now) {
		workingSize.set(startSize);
		if (!exceedsTouchSlop(prev))
			return false;
		dragging = true;
		// Once the slop is exceeded, a pending long press is cancelled.
		longPressTimer.cancelLongPress();
		final float dx = (now.getX() - mappedDownX);
		final float dy = (now.getY() - mappedDownY);
		float aspect = startSize.width() / startSize.height();
		switch (hitArea) {
		case INSIDE:
		case TEdge:
		case REdge:
		case BEdge:
		case LEdge:
			// A move uses raw deltas from downX and downY, while the resize cases below use mapped
			// deltas.
			workingSize.offset(prev.getX() - downX, prev.getY() - downY);
			changed = true;
			return true;
		case TEdge | LEdge: {
			// For example, with a start of 100..300 on both axes, dx -20 and dy -10 give a new
			// size of 220x210 without aspect; top becomes 90 and left becomes 80, so the right and
			// bottom edges stay fixed.
			PointF res = constrainAspect(workingSize.width() - dx, workingSize.height() - dy, aspect);
			workingSize.top += workingSize.height() - res.y;
			workingSize.left += workingSize.width() - res.x;
			changed = true;
			break;
		}
		case TEdge | REdge:
			PointF res = constrainAspect(workingSize.width() + dx, workingSize.height() - dy, aspect);
			workingSize.top += workingSize.height() - res.y;
			workingSize.right += res.x - workingSize.width();
			changed = true;
			break;
		case REdge | BEdge:
			res = constrainAspect(workingSize.width() + dx, workingSize.height() + dy, aspect);
			workingSize.bottom += res.y - workingSize.height();
			workingSize.right += res.x - workingSize.width();
			changed = true;
			break;
		case LEdge | BEdge:
			res = constrainAspect(workingSize.width() - dx, workingSize.height() + dy, aspect);
			workingSize.bottom += res.y - workingSize.height();
			workingSize.left += workingSize.width() - res.x;
			changed = true;
			break;
		case LEdge | Middle:
		case REdge | Middle:
			if (hitArea == (LEdge | Middle))
				workingSize.left += dx;
			else
				workingSize.right += dx;

			changed = true;
			break;
		case TEdge | Middle:
		case BEdge | Middle:
			if (hitArea == (TEdge | Middle))
				workingSize.top += dy;
			else
				workingSize.bottom += dy;

			changed = true;
			break;
		// Dragging from the text button only reloads its icon; the size is not touched.
		case 1024: {
			textIcon = (BitmapDrawable) context.getResources().getDrawable(R.drawable.word_text_icon);
			break;
		}
		// Converts the mapped point to fractions of the inner area. For example, with paddedBounds
		// left 80, width 240 and padding 20, the inner area spans 100..300, so x 150 gives 50/200
		// = 0.25.
		case 2048: {
			onPointMoved(activeHandleIndex, (now.getX() - paddedBounds.left - padding) / (paddedBounds.width() - padding * 2),
					(now.getY() - paddedBounds.top - padding) / (paddedBounds.height() - padding * 2));
			changed = true;
			break;
		}
		case 128:
		default:
			break;
		}
		return false;
	}

	public void setTextButtonEnabled(boolean enabled) {
		textButtonEnabled = enabled;
	}

	/**
	 * Enables the timer that handleAction starts for touches inside the frame.
	 */
	public void setLongPressEnabled(boolean enabled) {
		longPressEnabled = enabled;
	}

	// Hit-test results
	private final static int INSIDE = 512;
	/**
	 * Edge flags are distinct bits, so corners and edge middles combine with OR; INSIDE, 128, 1024
	 * and 2048 share no bits with them.
	 */
	private final static int TEdge = 1;
	private final static int BEdge = 2;
	private final static int LEdge = 4;
	private final static int REdge = 8;

	// Position of a touch along an edge
	private final static int NearStart = 16;
	/**
	 * NearStart and NearEnd are returned only by hitEdge and converted to edge flags in hitTest;
	 * only Middle is carried into hitArea.
	 */
	private final static int Middle = 32;
	private final static int NearEnd = 64;
}
