package com.dalnevia.office.excel.tableData;

import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PathEffect;

/**
 * Draws one cell border line in its style (the engine's border style codes: 0 none, 1 thin,
 * 2 medium, 3 dashed, 4 dotted, 5 thick, 6 double, 7 hair, 8 medium dashed, 9 dash dot,
 * 10 medium dash dot, 11 dash dot dot, 12 medium dash dot dot, 13 slanted dash dot). The paint's
 * stroke width on entry is the width of a thin line; the paint's width, colour and path effect
 * are given back as they were.
 */
public final class BorderLinePainter {

	private static final BorderLinePainter instance = new BorderLinePainter();

	public static BorderLinePainter getInstance() {
		return instance;
	}

	private BorderLinePainter() {
	}

	public void drawBorderLine(Canvas canvas, Paint paint, float x1, float y1, float x2, float y2, int color, short style) {
		if (style <= 0 || style > 13) {
			return;
		}
		float oldWidth = paint.getStrokeWidth();
		float unit = Math.max(1.0f, oldWidth);
		int oldColor = paint.getColor();
		PathEffect oldEffect = paint.getPathEffect();
		Paint.Style oldStyle = paint.getStyle();
		paint.setColor(color);
		paint.setStyle(Paint.Style.STROKE);
		float width = unit;
		float[] dashes = null;
		switch (style) {
			case 2:
				width = unit * 2;
				break;
			case 3:
				dashes = new float[] { 3, 1 };
				break;
			case 4:
			case 7:
				dashes = new float[] { 1, 1 };
				break;
			case 5:
				width = unit * 3;
				break;
			case 8:
				width = unit * 2;
				dashes = new float[] { 4, 2 };
				break;
			case 9:
				dashes = new float[] { 4, 2, 1, 2 };
				break;
			case 10:
			case 13:
				width = unit * 2;
				dashes = new float[] { 4, 2, 1, 2 };
				break;
			case 11:
				dashes = new float[] { 4, 2, 1, 2, 1, 2 };
				break;
			case 12:
				width = unit * 2;
				dashes = new float[] { 4, 2, 1, 2, 1, 2 };
				break;
		}
		paint.setStrokeWidth(width);
		if (dashes != null) {
			for (int i = 0; i < dashes.length; i++) {
				dashes[i] *= width * 2;
			}
			paint.setPathEffect(new DashPathEffect(dashes, 0));
		} else {
			paint.setPathEffect(null);
		}
		if (style == 6) {
			// Double: two thin lines, one line's width apart on each side of the given one.
			boolean horizontal = Math.abs(y2 - y1) < Math.abs(x2 - x1);
			float dx = horizontal ? 0 : unit, dy = horizontal ? unit : 0;
			canvas.drawLine(x1 - dx, y1 - dy, x2 - dx, y2 - dy, paint);
			canvas.drawLine(x1 + dx, y1 + dy, x2 + dx, y2 + dy, paint);
		} else {
			canvas.drawLine(x1, y1, x2, y2, paint);
		}
		paint.setStrokeWidth(oldWidth);
		paint.setPathEffect(oldEffect);
		paint.setColor(oldColor);
		paint.setStyle(oldStyle);
	}
}
