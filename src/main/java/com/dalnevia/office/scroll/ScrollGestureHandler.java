package com.dalnevia.office.scroll;

import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;

/**
 * Scrolls a view by a mouse wheel or a touchpad: the subclass tells where the view is scrolled
 * and how far it can go, and moves it.
 */
public abstract class ScrollGestureHandler {

	/** Pixels a wheel step scrolls. */
	private static final int STEP = 64;

	/** The last event scrolled the view. */
	public boolean wasScrolling;

	protected abstract int getScrollPositionX(View view);

	protected abstract int getScrollPositionY(View view);

	protected abstract int getMaxScrollX(View view);

	protected abstract int getMaxScrollY(View view);

	protected abstract void setScrollPosition(View view, int scrollX, int scrollY);

	/** A touch event from a mouse: scrolls with the wheel; true when it was taken. */
	public boolean handleTouch(View view, MotionEvent event) {
		wasScrolling = false;
		if (!event.isFromSource(InputDevice.SOURCE_MOUSE)) {
			return false;
		}
		return handleGenericMotion(view, event);
	}

	/** A wheel or touchpad scroll: true when the view scrolled. */
	public boolean handleGenericMotion(View view, MotionEvent event) {
		if (event.getActionMasked() != MotionEvent.ACTION_SCROLL) {
			return false;
		}
		float vertical = event.getAxisValue(MotionEvent.AXIS_VSCROLL);
		float horizontal = event.getAxisValue(MotionEvent.AXIS_HSCROLL);
		if ((event.getMetaState() & android.view.KeyEvent.META_SHIFT_ON) != 0) {
			horizontal = -vertical;
			vertical = 0;
		}
		int x = clamp(getScrollPositionX(view) + Math.round(horizontal * STEP), getMaxScrollX(view));
		int y = clamp(getScrollPositionY(view) - Math.round(vertical * STEP), getMaxScrollY(view));
		if (x == getScrollPositionX(view) && y == getScrollPositionY(view)) {
			return false;
		}
		setScrollPosition(view, x, y);
		wasScrolling = true;
		return true;
	}

	private static int clamp(int value, int max) {
		return Math.max(0, Math.min(value, Math.max(0, max)));
	}
}
