package com.dalnevia.office.excel.tableView;

import android.graphics.Color;
import android.graphics.Paint;

/**
 * The colours and strokes the table view draws its parts with: the grid, the headings, the
 * selection, the frozen panes' lines and the focus of a cell being picked.
 */
public class GridPainter {

	private static final int GRID = 0xFFD4D4D4;
	private static final int HEADER_FILL = 0xFFF3F3F3;
	private static final int HEADER_BORDER = 0xFFB9B9B9;
	private static final int SELECTION = 0xFF217346;
	private static final int SELECTION_FILL = 0x33217346;
	private static final int HEADER_SELECTED_FILL = 0xFFD2E7DA;
	private static final int FREEZE_LINE = 0xFF7F7F7F;

	private final UnitConverter converter;

	public GridPainter(UnitConverter converter) {
		this.converter = converter;
	}

	private void fill(Paint paint, int color) {
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(color);
	}

	private void stroke(Paint paint, int color, float dp) {
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(color);
		paint.setStrokeWidth(converter.scale(dp));
	}

	/** The sheet's background. */
	public void applyBackground(Paint paint) {
		fill(paint, Color.WHITE);
	}

	public void setupBackgroundPaint(Paint paint) {
		applyBackground(paint);
	}

	/** The lines between the cells. */
	public void applyGridLinePaint(Paint paint) {
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(GRID);
		paint.setStrokeWidth(0.0f);
	}

	public void applyGridStyle(Paint paint) {
		applyGridLinePaint(paint);
	}

	public void configurePaint(Paint paint) {
		applyGridLinePaint(paint);
	}

	/** The lines between the headings' cells. */
	public void setBorderPaint(Paint paint) {
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(HEADER_BORDER);
		paint.setStrokeWidth(0.0f);
	}

	/** The line where hidden rows or columns are. */
	public void setHiddenBorderPaint(Paint paint) {
		stroke(paint, HEADER_BORDER, 2.0f);
	}

	/** The headings of the selected rows or columns. */
	public void applyHeaderSelectedFill(Paint paint) {
		fill(paint, HEADER_SELECTED_FILL);
	}

	/** The outline of the active cell's row and column headings, over their text. */
	public void setSelectionPaint(Paint paint) {
		stroke(paint, SELECTION, 1.0f);
	}

	public void applyHeaderFill(Paint paint) {
		fill(paint, HEADER_FILL);
	}

	public void applyHeaderBorder(Paint paint) {
		setBorderPaint(paint);
	}

	public void applySelectionFill(Paint paint) {
		fill(paint, SELECTION_FILL);
	}

	public void applySelectionBorder(Paint paint) {
		stroke(paint, SELECTION, 2.0f);
	}

	/** The active cell's frame. */
	public void applyActiveBorder(Paint paint) {
		stroke(paint, SELECTION, 3.0f);
	}

	/** The lines of the frozen panes. */
	public void applyFreezeLinePaint(Paint paint) {
		stroke(paint, FREEZE_LINE, 1.0f);
	}

	/** The range being picked for a formula. */
	public void applyFocusFill(Paint paint) {
		fill(paint, 0x224472C4);
	}

	public void applyFocusStroke(Paint paint) {
		stroke(paint, 0xFF4472C4, 2.0f);
	}
}
