/*
 * Feeds ScrollBarDrawer from a BaseScrollView. The target's max scroll values serve as the content
 * size that sets thumb length, and the limits subtract the view's size, so a bar appears only when
 * the content exceeds the view.
 */
package com.dalnevia.office.scroll;

import android.view.View;

import com.dalnevia.office.ui.BaseScrollView;

/**
 * The scroll bars of a BaseScrollView.
 */
public class ScrollbarController extends ScrollBarDrawer {

	private final BaseScrollView target;

	public ScrollbarController(BaseScrollView target) {
		this.target = target;
		// init sets the screen density and the bar colour before anything is drawn.
		init(target.getContext());
	}

	@Override
	protected View getView() {
		return target;
	}

	@Override
	protected int getContentWidth(View view) {
		return target.getMaxScrollX();
	}

	@Override
	protected int getContentHeight(View view) {
		return target.getMaxScrollY();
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
		return target.getMaxScrollX() - view.getWidth();
	}

	@Override
	protected int getMaxScrollY(View view) {
		return target.getMaxScrollY() - view.getHeight();
	}

	/** The view's scroll changed: the bars show. */
	public void update(int x, int y, int oldX, int oldY) {
		// Extends the bars' display time and posts a delayed redraw while attached.
		onScrollChanged(x, y, oldX, oldY);
	}
}
