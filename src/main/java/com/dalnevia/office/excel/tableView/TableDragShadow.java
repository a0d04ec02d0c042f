/*
 * Shows an icon as the drag shadow when setIcon has loaded one, with the finger at the icon's
 * bottom middle; with no icon, the view's own default shadow is used. Call setIcon before the drag
 * starts, since the shadow is measured then.
 */
package com.dalnevia.office.excel.tableView;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.view.View;

/** The picture under the finger while cells are dragged: the move or copy icon. */
public class TableDragShadow extends View.DragShadowBuilder {

	private Drawable icon;

	public TableDragShadow(View view) {
		super(view);
	}

	public void setIcon(int resId) {
		View view = getView();
		icon = view != null ? view.getContext().getResources().getDrawable(resId, null) : null;
		if (icon != null) {
			// Drawables start with empty bounds and draw nothing until they are given some.
			icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
		}
	}

	@Override
	public void onProvideShadowMetrics(Point size, Point touch) {
		if (icon == null) {
			super.onProvideShadowMetrics(size, touch);
			return;
		}
		// Keeps the size at least 1, since drawables without an intrinsic size report -1.
		size.set(Math.max(1, icon.getIntrinsicWidth()), Math.max(1, icon.getIntrinsicHeight()));
		// A 48×48 icon gets the touch point (24, 48), so the icon sits just above the finger.
		touch.set(size.x / 2, size.y);
	}

	@Override
	public void onDrawShadow(Canvas canvas) {
		if (icon != null) {
			icon.draw(canvas);
		} else {
			super.onDrawShadow(canvas);
		}
	}
}
