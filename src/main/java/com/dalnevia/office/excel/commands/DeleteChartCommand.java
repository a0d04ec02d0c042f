/*
 * Removes one chart from the sheet's chart list and, when the drawing has a shape for that chart,
 * removes that shape too, keeping both objects and their positions. undo reinserts the chart at
 * its old index and the shape at its own old index. Only the sheet index and chart index are
 * stored; readState looks the chart up by that index and calls perform, which deletes it again.
 */
package com.dalnevia.office.excel.commands;

import com.dalnevia.office.excel.ExcelViewer;
import com.dalnevia.office.excel.drawing.DrawingManager;
import com.dalnevia.office.excel.drawing.DrawingObject;

import java.io.IOException;
import java.io.RandomAccessFile;

import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.usermodel.HSSFChart;

/** Deletes a chart of a sheet with its shape; undo puts both back at their places. */
public class DeleteChartCommand extends SheetCommand {
	private HSSFChart _chart;
	/**
	 * -1 until redo finds the chart; undo does nothing while it is negative.
	 */
	private int _chartIndex = -1;
	private DrawingObject _shape;
	private int _shapeIndex = -1;

	public final void perform(HSSFWorkbook workbook, int sheetIndex, HSSFChart chart) {
		_workbook = workbook;
		_sheetIndex = sheetIndex;
		_chart = chart;
		redo();
	}

	/** perform under the name the chart view's delete uses. */
	public final void setup(HSSFWorkbook workbook, int sheetIndex, HSSFChart chart) {
		perform(workbook, sheetIndex, chart);
	}

	@Override
	public final void redo() {
		HSSFSheet sheet = sheet();
		if (sheet == null || _chart == null)
			return;
		// The index is looked up on each redo, so a redo after an undo finds the chart where undo
		// put it.
		_chartIndex = sheet.b.indexOfChart(_chart);
		if (_chartIndex < 0)
			return;
		DrawingManager drawing = sheet.r();
		// A chart with no drawing or no shape is still removed; _shapeIndex then stays -1 and undo
		// adds no shape.
		_shape = drawing == null ? null : drawing.getChartShape(_chart);
		_shapeIndex = _shape == null ? -1 : drawing.indexOfShape(_shape);
		if (_shapeIndex >= 0) {
			drawing.clearSelection();
			drawing.removeShape(_shapeIndex);
		}
		sheet.b.removeChart(_chartIndex);
		_workbook.A = true;
	}

	@Override
	public final void undo() {
		HSSFSheet sheet = sheet();
		if (sheet == null || _chart == null || _chartIndex < 0)
			return;
		// The chart goes back at the index it had when redo removed it.
		sheet.b.insertChart(_chart, _chartIndex);
		if (_shape != null && _shapeIndex >= 0)
			sheet.r().addShape(_shapeIndex, _shape);
	}

	@Override
	public final int getCommandId() {
		return 90;
	}

	@Override
	public final void writeState(RandomAccessFile stream) throws IOException {
		stream.writeInt(_sheetIndex);
		stream.writeInt(_chartIndex);
	}

	@Override
	public final void readState(ExcelViewer excelViewer, HSSFWorkbook workbook, RandomAccessFile stream) throws IOException {
		// The two values are read in the order writeState wrote them; a missing sheet makes the
		// replay do nothing.
		int sheetIndex = stream.readInt();
		int chartIndex = stream.readInt();
		HSSFSheet sheet = workbook.f(sheetIndex);
		if (sheet != null)
			perform(workbook, sheetIndex, sheet.b.getChart(chartIndex));
	}

	@Override
	public final void release() {
		super.release();
		_chart = null;
		_shape = null;
	}
}
