/*
 * A DeleteShapeCommand for a chart drawn on a sheet: the base class removes and restores the
 * shape. removeExtra also takes the shape's chart out of the sheet's chart list and puts it back
 * at the same index. init binds the command and deletes at once.
 */
package com.dalnevia.office.excel.commands;

import com.dalnevia.office.excel.ExcelViewer;
import com.dalnevia.office.excel.drawing.ChartShape;
import com.dalnevia.office.excel.drawing.DrawingObject;

import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.usermodel.HSSFChart;

/** Deletes a chart that stands on a sheet: its shape and its chart. */
public class DeleteChartShapeCommand extends DeleteShapeCommand {
	public ChartShape _shape;
	private HSSFChart _chart;
	private int _chartIndex = -1;

	public final void init(ExcelViewer viewer, HSSFWorkbook workbook, int sheetIndex, ChartShape shape) {
		setUp(viewer, workbook, sheetIndex);
		_shape = shape;
		redo();
	}

	@Override
	void removeExtra(boolean remove) {
		HSSFSheet sheet = sheet();
		if (sheet == null || _shape == null)
			return;
		if (remove) {
			_chart = _shape.getChart();
			// The chart and its index are found anew on each removal; a shape with no chart, or a
			// chart not in the list, leaves -1, and undo then restores no chart.
			_chartIndex = _chart == null ? -1 : sheet.b.indexOfChart(_chart);
			if (_chartIndex >= 0)
				sheet.b.removeChart(_chartIndex);
		} else if (_chart != null && _chartIndex >= 0) {
			sheet.b.insertChart(_chart, _chartIndex);
		}
	}

	@Override
	DrawingObject shape() {
		return _shape;
	}

	@Override
	void setShape(DrawingObject shape) {
		// A shape read back that is not a ChartShape leaves _shape null, so the base redo returns
		// without deleting.
		_shape = shape instanceof ChartShape ? (ChartShape) shape : null;
	}

	@Override
	public final int getCommandId() {
		return 83;
	}

	@Override
	public final void release() {
		super.release();
		_shape = null;
		_chart = null;
	}
}
