/*
 * Swaps an edited chart in for the chart on a sheet and back again. init records the viewer,
 * workbook, sheet index and both charts, then runs redo. redo and undo both call swap with the
 * charts in opposite order, so each undo restores what the last redo replaced.
 */
package com.dalnevia.office.excel.commands;

import com.dalnevia.office.excel.ExcelViewer;
import com.dalnevia.office.excel.drawing.ChartShape;
import com.dalnevia.office.excel.drawing.DrawingManager;
import com.dalnevia.office.excel.drawing.Shape;

import java.lang.ref.WeakReference;

import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.usermodel.HSSFChart;

/** Puts an edited copy of a chart in the chart's place (its shape shows the copy); undo puts the chart back. */
public class EditChartCommand extends SheetCommand {
	private HSSFChart _original;
	private HSSFChart _modified;

	public final void init(ExcelViewer viewer, HSSFWorkbook workbook, int sheetIndex, HSSFChart original, HSSFChart modified) {
		_excelViewerRef = new WeakReference<>(viewer);
		_workbook = workbook;
		_sheetIndex = sheetIndex;
		_original = original;
		_modified = modified;
		redo();
	}

	private void swap(HSSFChart from, HSSFChart to) {
		HSSFSheet sheet = sheet();
		if (sheet == null || from == null || to == null)
			return;
		DrawingManager drawing = sheet.r();
		// The shape is looked up by the outgoing chart before the replacement. Without a drawing,
		// only the sheet's chart is replaced and no shape is touched.
		Shape shape = drawing == null ? null : drawing.getChartShape(from);
		sheet.b.replaceChart(from, to);
		if (shape instanceof ChartShape) {
			((ChartShape) shape).setChart(to);
			// The incoming chart takes over these two values from the outgoing one, but only when
			// a chart shape was found.
			to.t = from.t;
			to.a(from.z());
		}
		_workbook.A = true;
		refreshViewer();
	}

	@Override
	public final void redo() {
		swap(_original, _modified);
	}

	@Override
	public final void undo() {
		swap(_modified, _original);
	}

	@Override
	public final int getCommandId() {
		return 89;
	}


	@Override
	public final void release() {
		super.release();
		_original = null;
		_modified = null;
	}
}
