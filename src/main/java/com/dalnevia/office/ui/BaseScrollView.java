package com.dalnevia.office.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.VelocityTracker;
import android.view.View;
import android.widget.OverScroller;

/**
 * A view whose content is larger than itself and scrolls in both directions: by dragging, by
 * flinging (the scroller runs until it settles) and by the program. The content's size is what
 * the subclass answers as its maximum scroll; a scroll below the minimum is pulled back.
 */
public abstract class BaseScrollView extends View {

	/** The fling in progress. */
	protected OverScroller scroller;
	/** The speed of the touch in progress, null when none is tracked. */
	protected VelocityTracker velocityTracker;
	/** Where the last touch event was. */
	protected float lastTouchX;
	protected float lastTouchY;
	/** How much of the view's bottom the keyboard covers, and how far it moved the content up. */
	public int keyboardOffset;
	public int scrollOffset;

	private boolean scrolling;

	public BaseScrollView(Context context) {
		super(context);
		scroller = new OverScroller(context);
	}

	public BaseScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		scroller = new OverScroller(context);
	}

	public abstract int getMaxScrollX();

	public abstract int getMaxScrollY();

	protected int getMinScrollX() {
		return 0;
	}

	protected int getMinScrollY() {
		return 0;
	}

	/** Flings the content at the speed (pixels a second). */
	public void fling(int velocityX, int velocityY) {
		int maxX = Math.max(getMinScrollX(), getMaxScrollX() - getWidth());
		int maxY = Math.max(getMinScrollY(), getMaxScrollY() - getHeight() + keyboardOffset);
		scroller.fling(getScrollX(), getScrollY(), velocityX, velocityY, getMinScrollX(), maxX, getMinScrollY(), maxY);
		setScrolling(true);
		postInvalidateOnAnimation();
	}

	public void stopScrolling() {
		if (!scroller.isFinished()) {
			scroller.abortAnimation();
		}
		setScrolling(false);
	}

	public boolean isScrolling() {
		return scrolling || !scroller.isFinished();
	}

	public void setScrolling(boolean scrolling) {
		this.scrolling = scrolling;
	}

	@Override
	public void computeScroll() {
		if (scroller.computeScrollOffset()) {
			scrollTo(scroller.getCurrX(), scroller.getCurrY());
			postInvalidateOnAnimation();
		} else if (scrolling) {
			scrolling = false;
			onScrollSettled();
		}
	}

	/** Keeps the scroll within the content. */
	public void clampScroll() {
		int x = Math.max(getMinScrollX(), Math.min(getScrollX(), Math.max(getMinScrollX(), getMaxScrollX() - getWidth())));
		int y = Math.max(getMinScrollY(), Math.min(getScrollY(), Math.max(getMinScrollY(), getMaxScrollY() - getHeight() + keyboardOffset)));
		if (x != getScrollX() || y != getScrollY()) {
			scrollTo(x, y);
		}
	}

	/** The scroll ended (a fling settled): it is pulled back into the content. */
	protected void onScrollSettled() {
		clampScroll();
	}

	/** The content's size changed: the scroll stays in it and the scroll bars show it. */
	public void updateScrollState() {
		clampScroll();
		updateScrollBars();
	}

	public void updateScrollBars() {
		awakenScrollBars();
		invalidate();
	}
}
