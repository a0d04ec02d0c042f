/*
 * A TextView that shows itself whenever text is set through setText(String), and is hidden with
 * GONE, taking no layout space, by setShown(false).
 */
package com.dalnevia.office.excel;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

/**
 * The zoom shown while the sheet is pinched ("125%").
 */
public class ZoomLabel extends TextView {

	public ZoomLabel(Context context) {
		super(context);
	}

	public ZoomLabel(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setShown(boolean shown) {
		setVisibility(shown ? View.VISIBLE : View.GONE);
	}

	public void setText(String text) {
		super.setText(text);
		setShown(true);
	}
}
