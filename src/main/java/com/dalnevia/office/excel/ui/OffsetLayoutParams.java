package com.dalnevia.office.excel.ui;

import android.widget.FrameLayout;

/**
 * Frame layout parameters of a panel placed over the sheet at an offset (its left and top
 * margins): the filter panel and the table tooltip move themselves by setting these margins.
 */
public class OffsetLayoutParams extends FrameLayout.LayoutParams {

	public OffsetLayoutParams(FrameLayout.LayoutParams source) {
		super(source);
	}

	/** The same parameters as source, placed at the top left of the frame (gravity and size kept). */
	public static OffsetLayoutParams from(FrameLayout.LayoutParams source) {
		OffsetLayoutParams params = new OffsetLayoutParams(source);
		params.gravity = android.view.Gravity.LEFT | android.view.Gravity.TOP;
		return params;
	}
}
