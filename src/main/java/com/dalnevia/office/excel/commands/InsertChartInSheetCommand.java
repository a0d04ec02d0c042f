/*
 * Places a new chart on an existing sheet. init builds a chart shape, sizes and centres it over
 * the visible cells, attaches it to the chart and runs redo. redo adds the chart to the sheet and
 * the shape to the sheet's drawing. undo removes the chart, then clears the drawing's selection
 * before removing the shape.
 */
package com.dalnevia.office.excel.commands;

import com.dalnevia.office.excel.ExcelViewer;
import com.dalnevia.office.excel.drawing.ChartShape;
import com.dalnevia.office.excel.drawing.DrawingManager;
import com.dalnevia.office.excel.tableView.VisibleRange;

import java.lang.ref.WeakReference;

import org.apache.poi.hssf.a.SheetModel;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.usermodel.HSSFChart;

/**
 * Puts a new chart on a sheet, its shape over the middle of the visible cells (half their rows
 * and columns, at least 8 by 15); undo takes chart and shape away.
 */
public class InsertChartInSheetCommand extends SheetCommand {
	private HSSFChart _chart;
	private ChartShape _shape;

	public final void init(ExcelViewer viewer, HSSFWorkbook workbook, HSSFChart chart, int sheetIndex, VisibleRange visible) {
		_excelViewerRef = new WeakReference<>(viewer);
		_workbook = workbook;
		_sheetIndex = sheetIndex;
		_chart = chart;
		_shape = new ChartShape();
		_shape.setChart(chart);
		int firstRow = visible == null ? 0 : Math.max(0, visible.firstRow);
		int firstCol = visible == null ? 0 : Math.max(0, visible.firstColumn);
		// Without a visible range, the area is taken as 30 rows by 16 columns from the first cell.
		// A reversed range still counts as one row or column.
		int rows = visible == null ? 30 : Math.max(1, visible.lastRow - firstRow + 1);
		int cols = visible == null ? 16 : Math.max(1, visible.lastColumn - firstCol + 1);
		// Example: 40 visible rows from row 10 give height 20, so row1 is 10+(40-20)/2 = 20 and
		// row2 is 40. Ten visible columns give width 8, the minimum, with one column of offset.
		// When the minimum exceeds the visible size, the offset clamps to 0 and the shape starts
		// at the first visible cell.
		int height = Math.max(15, rows / 2);
		int width = Math.max(8, cols / 2);
		_shape.setRow1(firstRow + Math.max(0, (rows - height) / 2));
		_shape.setCol1(firstCol + Math.max(0, (cols - width) / 2));
		_shape.setRow2(_shape.getRow1() + height);
		_shape.setCol2(_shape.getCol1() + width);
		_shape.refreshAnchor();
		SheetModel.attachDrawing(chart, _shape);
		redo();
	}

	@Override
	public final void redo() {
		HSSFSheet sheet = sheet();
		if (sheet == null || _chart == null)
			return;
		sheet.b.addChart(_chart);
		DrawingManager drawing = sheet.r();
		if (drawing != null)
			drawing.addShape(_shape);
		_workbook.A = true;
		refreshViewer();
	}

	@Override
	public final void undo() {
		HSSFSheet sheet = sheet();
		if (sheet == null || _chart == null)
			return;
		sheet.b.removeChartObject(_chart);
		DrawingManager drawing = sheet.r();
		if (drawing != null) {
			drawing.clearSelection();
			drawing.removeShape(_shape);
		}
		refreshViewer();
	}

	@Override
	public final int getCommandId() {
		return 91;
	}


	@Override
	public final void release() {
		super.release();
		_chart = null;
		_shape = null;
	}
}
