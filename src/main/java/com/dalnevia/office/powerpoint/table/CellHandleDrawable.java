/*
 * Draws a table-cell selection frame as a filled, outlined rectangle with one handle bitmap
 * centred on its top-left corner and one on its bottom-right corner. Each draw also stores a hit
 * area around each handle in topLeftRect and bottomRightRect, which a touch handler reads
 * afterwards, so these are empty until the first draw.
 */
package com.dalnevia.office.powerpoint.table;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import com.dalnevia.office.powerpoint.HandleDrawable;

public final class CellHandleDrawable extends HandleDrawable {
	private final int handleInset;
	private final float strokeWidth;
	Rect topLeftRect = new Rect();
	Rect bottomRightRect = new Rect();

	public CellHandleDrawable(Context context) {
		super(context);

		// The dip value is cast to int before negating, giving a negative inset, so inset() below
		// grows each hit area by about 4dp on every side.
		handleInset = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, context.getResources().getDisplayMetrics()) * -1;

		final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		strokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, metrics);
	}

	@Override
	public void draw(Canvas canvas) {
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(fillColor);

		int w = handleImage.getBitmap().getWidth();
		int h = handleImage.getBitmap().getHeight();
		// Shrinking by half the bitmap size on each side puts the two handles centred on the
		// rectangle's corners.
		tempRect.set(getBounds().left + (w / 2), getBounds().top  + (h / 2), getBounds().right - (w / 2), getBounds().bottom -  (h / 2));
		canvas.drawRect(tempRect, paint);
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(strokeColor);
		paint.setStrokeWidth(strokeWidth);
		canvas.drawRect(tempRect, paint);

		tempRect.set(getBounds().left, getBounds().top, getBounds().left + w, getBounds().top +  h);
		topLeftRect.set(tempRect);
		topLeftRect.inset(handleInset, handleInset);
		handleImage.setBounds(tempRect);
		handleImage.draw(canvas);

		final int bw = getBounds().width();
		final int bh = getBounds().height();
		// Moves the top-left handle box to the bottom-right corner; e.g. bounds 100x60 with a
		// 20x20 bitmap shifts it by (80, 40).
		tempRect.offset(bw - w, bh - h);
		bottomRightRect.set(tempRect);
		bottomRightRect.inset(handleInset, handleInset);
		handleImage.setBounds(tempRect);
		handleImage.draw(canvas);
	}
}
