package com.dalnevia.office.ui;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.PopupWindow;

/**
 * A popup shown at an anchor view over the window's decor view (the editors' drop-down menus).
 * Its height stays within maxHeight, the decor view's height by default.
 */
public class AnchoredPopupWindow extends PopupWindow {
	protected final View anchor;
	protected final View decorView;
	protected int maxHeight;

	public AnchoredPopupWindow(View anchor, View decorView, boolean focusable) {
		super(anchor.getContext());
		this.anchor = anchor;
		this.decorView = decorView;
		maxHeight = decorView.getHeight() > 0 ? decorView.getHeight() : anchor.getResources().getDisplayMetrics().heightPixels;
		setFocusable(focusable);
		setOutsideTouchable(true);
		setBackgroundDrawable(new ColorDrawable(0));
	}

	public final Context getContext() {
		return anchor.getContext();
	}

	/** Shows the popup at the anchor: Gravity.TOP (51 = TOP | LEFT) puts it under the anchor, else over it. */
	public void show(int gravity) {
		if (anchor.getWindowToken() == null) {
			return;
		}
		int[] location = new int[2];
		anchor.getLocationInWindow(location);
		int top = location[1] + ((gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.TOP ? anchor.getHeight() : 0);
		maxHeight = Math.max(0, (decorView.getHeight() > 0 ? decorView.getHeight() : maxHeight) - top);
		showAtLocation(decorView, Gravity.LEFT | Gravity.TOP, location[0], top);
	}
}
