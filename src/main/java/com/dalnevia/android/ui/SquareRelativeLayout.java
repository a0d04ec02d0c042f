/*
 * Square-measuring RelativeLayout: when built from XML attributes it runs the incoming specs
 * through SquareMeasureHelper and measures with the helper's results; built from code alone it
 * measures normally.
 */
package com.dalnevia.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class SquareRelativeLayout extends RelativeLayout {
	private SquareMeasureHelper sizeHelper;

	public SquareRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public SquareRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Only this constructor creates the helper, so onMeasure's null check sends the other two
		// straight to RelativeLayout.
		sizeHelper = new SquareMeasureHelper(attrs);
	}

	public SquareRelativeLayout(Context context) {
		super(context);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (sizeHelper != null) {
			sizeHelper.measure(widthMeasureSpec, heightMeasureSpec);

			widthMeasureSpec = sizeHelper.widthMeasureSpec;
			heightMeasureSpec = sizeHelper.heightMeasureSpec;

			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
