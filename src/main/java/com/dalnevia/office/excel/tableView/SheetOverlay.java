package com.dalnevia.office.excel.tableView;

import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * Something TableView draws over the sheet's cells (TableView.sheetOverlay), left out on the sheets it is hidden on.
 * The first commit declares the field and never assigns it: nothing creates an overlay yet.
 */
public abstract class SheetOverlay {

	public abstract boolean isHiddenOn(String sheetName);

	/** Draws the overlay in the cells' area (left, top, right, bottom in the parent's coordinates). */
	public abstract void draw(Canvas canvas, int left, int top, int right, int bottom, Paint paint);
}
