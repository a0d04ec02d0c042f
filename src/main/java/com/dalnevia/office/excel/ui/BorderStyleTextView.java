/*
 * Draws the normal text first, then a sample line of the chosen style in black at mid-height. The
 * sample runs from past the text, or from the view's middle if that is further right, to the right
 * padding. setBorderStyle stores the style and asks for a redraw.
 */
package com.dalnevia.office.excel.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

import com.dalnevia.office.excel.tableData.BorderLinePainter;

/**
 * An entry of the border style lists: the style's name with a sample of its line on the right.
 */
public class BorderStyleTextView extends TextView {

	private short borderStyle = 0;
	private final Paint paint = new Paint();

	public BorderStyleTextView(Context context) {
		super(context);
	}

	public BorderStyleTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BorderStyleTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setBorderStyle(short style) {
		borderStyle = style;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int width = getWidth();
		// The sample starts one text-size gap after the text, but never left of the middle.
		// Example: padding 8, text 60 wide and text size 20 give 88; in a 300-wide view the middle
		// (150) wins.
		float left = Math.max(getPaddingLeft() + getPaint().measureText(String.valueOf(getText())) + getTextSize(), width / 2f);
		float right = width - getPaddingRight();
		float y = getHeight() / 2f;
		// When the view is too narrow to leave room after the text, only the text is drawn.
		if (right <= left) {
			return;
		}
		// At least one pixel, and one density-independent pixel on dense screens (density 3 gives
		// 3 px).
		paint.setStrokeWidth(Math.max(1.0f, getResources().getDisplayMetrics().density));
		BorderLinePainter.getInstance().drawBorderLine(canvas, paint, left, y, right, y, Color.BLACK, borderStyle);
	}
}
