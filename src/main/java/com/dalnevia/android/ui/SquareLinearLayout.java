/*
 * Makes a LinearLayout's measure specs square through SquareMeasureHelper and, when the
 * restrict_size attribute is "true", snaps the side to the largest entry of a fixed size table,
 * scaled by the device factor, that still fits the available width. Only the attribute-set
 * constructor creates the helper; the other two leave it null and measure as a plain LinearLayout.
 */
package com.dalnevia.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class SquareLinearLayout extends LinearLayout {
	private SquareMeasureHelper sizeHelper;
	/**
	 * Base sides before scaling; they must ascend, because the loop stops at the first step that
	 * is too large.
	 */
	int sizeSteps[] = { 156, 164, 172, 184, 192, 205 };
	double scaleFactor = 1.0;
	boolean restrictSize = false;

	public SquareLinearLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public SquareLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		sizeHelper = new SquareMeasureHelper(attrs);
		if (attrs != null)
			restrictSize = "true".equals(attrs.getAttributeValue(null, "restrict_size"));

		scaleFactor = VersionCompatibilityUtils.getInstance().getScaleFactor();
	}

	public SquareLinearLayout(Context context) {
		super(context);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (sizeHelper != null) {
			sizeHelper.measure(widthMeasureSpec, heightMeasureSpec);

			widthMeasureSpec = sizeHelper.widthMeasureSpec;
			heightMeasureSpec = sizeHelper.heightMeasureSpec;

			if (this.restrictSize) {
				int mw = MeasureSpec.getSize(widthMeasureSpec);
				int size = mw;

				// pick the largest scaled step that still fits
				for (int i : sizeSteps) {
					// Example with scaleFactor 1.5 and width 270: 234, 246 and 258 fit, 276 stops
					// the loop, so size is 258. If even the first step is too large, size stays
					// the full width. Both specs keep their modes; only their sizes change.
					int step = (int)(i * scaleFactor);
					if (step > mw)
						break;

					size = step;
				}

				widthMeasureSpec = MeasureSpec.makeMeasureSpec(size, MeasureSpec.getMode(widthMeasureSpec));
				heightMeasureSpec = MeasureSpec.makeMeasureSpec(size, MeasureSpec.getMode(heightMeasureSpec));
			}

			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
