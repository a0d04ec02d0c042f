package com.dalnevia.office.excel.tableView;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

/**
 * One cell of the row or column headings: its fill (shaded while its row or column holds the
 * selection, marked when whole rows or columns are selected) and its label, centred.
 */
public class HeadingCell {

	private static final float TEXT_SIZE = 12.0f;

	private final GridPainter painter;
	private final Rect textBounds;
	private String text;
	private boolean rowHeading;
	private boolean selected;
	private boolean edge;
	private boolean wholeSelected;
	private float scale = 1.0f;

	public HeadingCell(GridPainter painter, Rect textBounds) {
		this.painter = painter;
		this.textBounds = textBounds != null ? textBounds : new Rect();
	}

	/**
	 * Sets what the next draw shows: the label, whether it heads a row, whether its row/column
	 * holds the selection, whether it is the last of whole selected rows/columns, whether whole
	 * rows/columns are selected through it, and the zoom.
	 */
	public void setCell(String text, boolean rowHeading, boolean selected, boolean edge,
			boolean wholeSelected, float scale) {
		this.text = text;
		this.rowHeading = rowHeading;
		this.selected = selected;
		this.edge = edge;
		this.wholeSelected = wholeSelected;
		this.scale = scale;
	}

	public void draw(Canvas canvas, Paint paint, Rect rect, View view, boolean withButton) {
		int style = paint.getColor();
		Paint.Style paintStyle = paint.getStyle();
		if (selected || wholeSelected) {
			painter.applyHeaderSelectedFill(paint);
		} else {
			painter.applyHeaderFill(paint);
		}
		canvas.drawRect(rect, paint);
		if (wholeSelected) {
			// the side towards the cells, and the far edge of the last selected one, are lined
			painter.applySelectionBorder(paint);
			if (rowHeading) {
				canvas.drawLine(rect.right, rect.top, rect.right, rect.bottom, paint);
				if (edge) {
					canvas.drawLine(rect.left, rect.bottom, rect.right, rect.bottom, paint);
				}
			} else {
				canvas.drawLine(rect.left, rect.bottom, rect.right, rect.bottom, paint);
				if (edge) {
					canvas.drawLine(rect.right, rect.top, rect.right, rect.bottom, paint);
				}
			}
		}
		if (text != null && text.length() > 0) {
			Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			textPaint.setColor(selected || wholeSelected ? 0xFF217346 : 0xFF444444);
			textPaint.setTextSize(TEXT_SIZE * scale * view.getResources().getDisplayMetrics().density);
			textPaint.getTextBounds(text, 0, text.length(), textBounds);
			float x = rect.left + (rect.width() - textPaint.measureText(text)) / 2.0f;
			float y = rect.top + (rect.height() + textBounds.height()) / 2.0f;
			canvas.save();
			canvas.clipRect(rect);
			canvas.drawText(text, x, y, textPaint);
			canvas.restore();
		}
		paint.setColor(style);
		paint.setStyle(paintStyle);
	}
}
