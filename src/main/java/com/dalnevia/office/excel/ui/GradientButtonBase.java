/*
 * Sizes a four-row sample area inside the view's padding and offers helpers for a subclass's
 * drawing: a white fill, three grey dividers, a grey frame, and a translucent blue overlay while
 * pressed or selected. One Paint is shared, so each helper sets its own style and colour before
 * drawing.
 */
package com.dalnevia.office.excel.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

/**
 * Base of the conditional formatting buttons: a small column of four cells (bounds, each cell
 * cellWidth by cellHeight from cellLeft/cellTop) that the subclass fills with its sample, then
 * the grid, the frame and, while pressed, a highlight.
 */
public abstract class GradientButtonBase extends View {
	protected final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	protected final Rect bounds = new Rect();
	protected int cellLeft;
	protected int cellTop;
	protected int cellWidth;
	protected int cellHeight;

	public GradientButtonBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Clickable so touches set the pressed state that drawHighlight reads.
		setClickable(true);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// An eighth of the shorter side, at least 2 px: 48 x 40 gives 5, and 10 x 10 gives 2.
		int inset = Math.max(2, Math.min(w, h) / 8);
		bounds.set(getPaddingLeft() + inset, getPaddingTop() + inset, w - getPaddingRight() - inset, h - getPaddingBottom() - inset);
		cellLeft = bounds.left;
		cellTop = bounds.top;
		cellWidth = bounds.width();
		// Integer division: a 37 px tall area gives rows of 9 px with dividers at 9, 18 and 27,
		// and the last row takes the 1 px left over.
		cellHeight = bounds.height() / 4;
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		// Redraws on each press or selection change, so the highlight follows the state.
		invalidate();
	}

	protected void drawBackground(Canvas canvas) {
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.WHITE);
		canvas.drawRect(bounds, paint);
	}

	protected void drawGrid(Canvas canvas) {
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(1);
		paint.setColor(0xFFC0C0C0);
		for (int row = 1; row < 4; row++) {
			int y = cellTop + row * cellHeight;
			canvas.drawLine(bounds.left, y, bounds.right, y, paint);
		}
	}

	protected void drawFrame(Canvas canvas) {
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(1);
		paint.setColor(0xFF808080);
		canvas.drawRect(bounds, paint);
	}

	protected void drawHighlight(Canvas canvas) {
		if (isPressed() || isSelected()) {
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(0x403399FF);
			canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
		}
	}
}
