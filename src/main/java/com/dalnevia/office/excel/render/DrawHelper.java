package com.dalnevia.office.excel.render;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;
import android.text.TextUtils;

/**
 * Draws into a canvas with one text paint (set by the caller: size, colour, boldness) and a fill
 * paint: rectangles, text, and text cut to a width with an ellipsis.
 */
public class DrawHelper {
	public Canvas canvas;
	public final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
	private final Paint fillPaint = new Paint();

	public DrawHelper(Canvas canvas) {
		this.canvas = canvas;
		fillPaint.setStyle(Paint.Style.FILL);
	}

	public void fillRect(Rect rect, int color) {
		fillPaint.setColor(color);
		canvas.drawRect(rect, fillPaint);
	}

	/** Text with its baseline at y. */
	public void drawText(String text, int x, int y) {
		canvas.drawText(text, x, y, textPaint);
	}

	/** Text with its baseline at y, cut with an ellipsis to maxWidth. */
	public void drawTextInWidth(String text, int x, int y, int maxWidth) {
		CharSequence shown = TextUtils.ellipsize(text, textPaint, Math.max(0, maxWidth), TextUtils.TruncateAt.END);
		canvas.drawText(shown, 0, shown.length(), x, y, textPaint);
	}
}
