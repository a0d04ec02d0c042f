package com.dalnevia.office.scroll;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

/**
 * Draws a view's vertical and horizontal scroll bars while it scrolls (they fade a while after)
 * and lets the user drag a bar's thumb. The subclass tells the view's content size and scroll.
 */
public abstract class ScrollBarDrawer {

	private static final long SHOW_MILLIS = 1500;

	/** Room left at the ends of a bar, in dp. */
	public float insetStart;
	public float insetEnd;

	private float density = 1.0f;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private long shownUntil;
	private boolean attached;
	/** The bar being dragged: 1 vertical, 2 horizontal, 0 none. */
	private int dragging;
	private float dragStart;
	private int scrollStart;

	protected abstract View getView();

	protected abstract int getContentWidth(View view);

	protected abstract int getContentHeight(View view);

	protected abstract int getScrollPositionX(View view);

	protected abstract int getScrollPositionY(View view);

	protected abstract int getMaxScrollX(View view);

	protected abstract int getMaxScrollY(View view);

	/** Moves the view's content (a dragged thumb). */
	protected void setScrollPosition(View view, int scrollX, int scrollY) {
		view.scrollTo(scrollX, scrollY);
	}

	/** Where the bars' track starts in the view, past a fixed part such as headings. */
	protected int getOffsetX(View view) {
		return 0;
	}

	protected int getOffsetY(View view) {
		return 0;
	}

	/** The density of the view's screen. */
	public static float getDensity(View view) {
		return view.getResources().getDisplayMetrics().density;
	}

	public void init(Context context) {
		density = context.getResources().getDisplayMetrics().density;
		paint.setColor(0x80808080);
	}

	public void attach() {
		attached = true;
	}

	public void detach() {
		attached = false;
	}

	/** The view scrolled: the bars show for a while. */
	public void onScrollChanged(int x, int y, int oldX, int oldY) {
		shownUntil = System.currentTimeMillis() + SHOW_MILLIS;
		View view = getView();
		if (attached && view != null) {
			view.postInvalidateDelayed(SHOW_MILLIS);
		}
	}

	private RectF verticalThumb(View view) {
		int content = getContentHeight(view);
		int height = view.getHeight();
		if (content <= height || getMaxScrollY(view) <= 0) {
			return null;
		}
		float top = insetStart * density + getOffsetY(view);
		float track = height - top - insetEnd * density;
		float thumb = Math.max(track * height / content, 24 * density);
		float y = top + (track - thumb) * getScrollPositionY(view) / getMaxScrollY(view);
		float width = 4 * density;
		return new RectF(view.getWidth() - width - 2 * density, y, view.getWidth() - 2 * density, y + thumb);
	}

	private RectF horizontalThumb(View view) {
		int content = getContentWidth(view);
		int width = view.getWidth();
		if (content <= width || getMaxScrollX(view) <= 0) {
			return null;
		}
		float left = insetStart * density + getOffsetX(view);
		float track = width - left - insetEnd * density;
		float thumb = Math.max(track * width / content, 24 * density);
		float x = left + (track - thumb) * getScrollPositionX(view) / getMaxScrollX(view);
		float height = 4 * density;
		return new RectF(x, view.getHeight() - height - 2 * density, x + thumb, view.getHeight() - 2 * density);
	}

	/** Draws the bars over the view (in the view's scrolled canvas). */
	public void draw(View view, Canvas canvas) {
		if (dragging == 0 && System.currentTimeMillis() > shownUntil) {
			return;
		}
		int save = canvas.save();
		canvas.translate(view.getScrollX(), view.getScrollY());
		RectF vertical = verticalThumb(view);
		if (vertical != null) {
			canvas.drawRoundRect(vertical, 2 * density, 2 * density, paint);
		}
		RectF horizontal = horizontalThumb(view);
		if (horizontal != null) {
			canvas.drawRoundRect(horizontal, 2 * density, 2 * density, paint);
		}
		canvas.restoreToCount(save);
	}

	/** Drags a thumb that the touch took; true when the event was taken. */
	public boolean handleTouch(View view, MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN: {
			if (System.currentTimeMillis() > shownUntil) {
				return false;
			}
			RectF vertical = verticalThumb(view);
			RectF horizontal = horizontalThumb(view);
			float slop = 8 * density;
			if (vertical != null && event.getX() >= vertical.left - slop && event.getY() >= vertical.top && event.getY() <= vertical.bottom) {
				dragging = 1;
				dragStart = event.getY();
				scrollStart = getScrollPositionY(view);
				return true;
			}
			if (horizontal != null && event.getY() >= horizontal.top - slop && event.getX() >= horizontal.left && event.getX() <= horizontal.right) {
				dragging = 2;
				dragStart = event.getX();
				scrollStart = getScrollPositionX(view);
				return true;
			}
			return false;
		}
		case MotionEvent.ACTION_MOVE:
			if (dragging == 1) {
				float track = view.getHeight() - (insetStart + insetEnd) * density;
				int y = scrollStart + Math.round((event.getY() - dragStart) * getContentHeight(view) / Math.max(track, 1));
				setScrollPosition(view, getScrollPositionX(view), Math.max(0, Math.min(y, getMaxScrollY(view))));
				onScrollChanged(0, 0, 0, 0);
				return true;
			}
			if (dragging == 2) {
				float track = view.getWidth() - (insetStart + insetEnd) * density;
				int x = scrollStart + Math.round((event.getX() - dragStart) * getContentWidth(view) / Math.max(track, 1));
				setScrollPosition(view, Math.max(0, Math.min(x, getMaxScrollX(view))), getScrollPositionY(view));
				onScrollChanged(0, 0, 0, 0);
				return true;
			}
			return false;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			boolean taken = dragging != 0;
			dragging = 0;
			return taken;
		default:
			return dragging != 0;
		}
	}
}
