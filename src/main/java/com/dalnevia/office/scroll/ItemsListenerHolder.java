package com.dalnevia.office.scroll;

import android.content.Context;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Scroller;

/**
 * Scrolls a view by touch: a drag moves the content with the finger, and lifting it flings on.
 * A drag starts when startDrag is called (a press on empty space) or when a press moves past the
 * touch slop. The subclass tells how far the view can scroll and moves it.
 */
public abstract class ItemsListenerHolder {

	public final Scroller scroller;
	private final int touchSlop;
	private final int minFlingVelocity;
	private final int maxFlingVelocity;
	private VelocityTracker velocityTracker;
	private boolean scrolling;
	private boolean dragging;
	private boolean verticalOnly;
	private float downX, downY, lastX, lastY;

	public ItemsListenerHolder(Context context) {
		scroller = new Scroller(context);
		ViewConfiguration configuration = ViewConfiguration.get(context);
		touchSlop = configuration.getScaledTouchSlop();
		minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
		maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
	}

	protected abstract int getMaxScrollX(View view);

	protected abstract int getMaxScrollY(View view);

	protected abstract void setScrollPosition(View view, int scrollX, int scrollY);

	/** value kept within 0..max (0 when max is negative). */
	public static int clamp(int value, int max) {
		return Math.max(0, Math.min(value, Math.max(0, max)));
	}

	/** Marks a scroll of the scroller as running (true) or stops it (false). */
	public void setScrolling(boolean scrolling) {
		this.scrolling = scrolling;
		if (!scrolling) {
			scroller.forceFinished(true);
		}
	}

	public void abortFling() {
		setScrolling(false);
	}

	/** Starts dragging at the event (a press that no item took). */
	public void startDrag(boolean verticalOnly, MotionEvent event) {
		this.verticalOnly = verticalOnly;
		abortFling();
		dragging = true;
		downX = lastX = event.getX();
		downY = lastY = event.getY();
		if (velocityTracker == null) {
			velocityTracker = VelocityTracker.obtain();
		}
		velocityTracker.clear();
		velocityTracker.addMovement(event);
	}

	/** A touch event: true when it moved the content (or ended a drag). */
	public boolean handleTouch(View view, MotionEvent event) {
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				abortFling();
				dragging = false;
				downX = lastX = event.getX();
				downY = lastY = event.getY();
				if (velocityTracker == null) {
					velocityTracker = VelocityTracker.obtain();
				}
				velocityTracker.clear();
				velocityTracker.addMovement(event);
				return false;
			case MotionEvent.ACTION_MOVE: {
				if (velocityTracker != null) {
					velocityTracker.addMovement(event);
				}
				float x = event.getX(), y = event.getY();
				if (!dragging) {
					if (Math.abs(y - downY) <= touchSlop && (verticalOnly || Math.abs(x - downX) <= touchSlop)) {
						return false;
					}
					dragging = true;
				}
				int dx = verticalOnly ? 0 : Math.round(lastX - x);
				int dy = Math.round(lastY - y);
				lastX = x;
				lastY = y;
				setScrollPosition(view, clamp(view.getScrollX() + dx, getMaxScrollX(view)), clamp(view.getScrollY() + dy, getMaxScrollY(view)));
				return true;
			}
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL: {
				if (!dragging) {
					return false;
				}
				dragging = false;
				if (velocityTracker != null && event.getActionMasked() == MotionEvent.ACTION_UP) {
					velocityTracker.addMovement(event);
					velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
					int vx = verticalOnly ? 0 : (int) velocityTracker.getXVelocity();
					int vy = (int) velocityTracker.getYVelocity();
					if (Math.abs(vx) > minFlingVelocity || Math.abs(vy) > minFlingVelocity) {
						scrolling = true;
						scroller.fling(view.getScrollX(), view.getScrollY(), -vx, -vy, 0, Math.max(0, getMaxScrollX(view)), 0, Math.max(0, getMaxScrollY(view)));
						view.postInvalidate();
					}
				}
				return true;
			}
		}
		return dragging;
	}

	/** Advances a running fling or scroll (from the view's computeScroll). */
	public void computeScroll(View view) {
		if (!scrolling) {
			return;
		}
		if (scroller.computeScrollOffset()) {
			setScrollPosition(view, clamp(scroller.getCurrX(), getMaxScrollX(view)), clamp(scroller.getCurrY(), getMaxScrollY(view)));
			view.postInvalidate();
		} else {
			scrolling = false;
		}
	}
}
