/*
 * Connects ScrollGestureHandler to a BaseScrollView. Wheel and touchpad scrolls read the view's
 * own offsets and move it with scrollTo, and the limits are the target's content extent less the
 * view's size.
 */
package com.dalnevia.office.scroll;

import android.view.View;

import com.dalnevia.office.ui.BaseScrollView;

/**
 * Scrolls a BaseScrollView by a mouse wheel or a touchpad.
 */
public class DeviceScrollController extends ScrollGestureHandler {

	private final BaseScrollView target;

	public DeviceScrollController(BaseScrollView target) {
		this.target = target;
	}

	@Override
	protected int getScrollPositionX(View view) {
		return view.getScrollX();
	}

	@Override
	protected int getScrollPositionY(View view) {
		return view.getScrollY();
	}

	@Override
	protected int getMaxScrollX(View view) {
		// Content 2000 wide in an 800-wide view gives 1200. Narrower content gives a negative
		// value, which clamp treats as 0.
		return target.getMaxScrollX() - view.getWidth();
	}

	@Override
	protected int getMaxScrollY(View view) {
		return target.getMaxScrollY() - view.getHeight();
	}

	@Override
	protected void setScrollPosition(View view, int scrollX, int scrollY) {
		view.scrollTo(scrollX, scrollY);
	}
}
