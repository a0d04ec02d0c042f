package com.dalnevia.office.util;

import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * Marks where a drag in progress would drop: the place under the drag gets a frame (mode 1: the
 * drag copies) or a line (mode 0: the drag moves).
 */
public class DragHighlightDrawer {

	private final float scale;
	private int mode;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public DragHighlightDrawer(float scale) {
		this.scale = scale;
		paint.setColor(0xFF217346);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(2 * scale);
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	/** Marks the place left..right, top..bottom. */
	public void draw(Canvas canvas, float left, float top, float right, float bottom) {
		if (mode == 1) {
			canvas.drawRect(left + scale, top + scale, right - scale, bottom - scale, paint);
		} else {
			canvas.drawLine(left, top, left, bottom, paint);
		}
	}
}
