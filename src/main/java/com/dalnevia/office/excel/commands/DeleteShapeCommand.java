package com.dalnevia.office.excel.commands;

import com.dalnevia.office.excel.ExcelViewer;
import com.dalnevia.office.excel.drawing.DrawingManager;
import com.dalnevia.office.excel.drawing.DrawingObject;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.ref.WeakReference;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;

/** Takes a shape off its sheet's drawing; undo puts it back at its place. */
abstract class DeleteShapeCommand extends SheetCommand {
	private int _index = -1;

	abstract DrawingObject shape();

	final void setUp(ExcelViewer viewer, HSSFWorkbook workbook, int sheetIndex) {
		_excelViewerRef = new WeakReference<>(viewer);
		_workbook = workbook;
		_sheetIndex = sheetIndex;
	}

	/** Also takes away what belongs to the shape (a chart); undo puts it back. */
	void removeExtra(boolean remove) {
	}

	@Override
	public final void redo() {
		try {
			DrawingManager drawing = drawing();
			DrawingObject shape = shape();
			if (drawing == null || shape == null)
				return;
			_index = drawing.indexOfShape(shape);
			if (_index < 0)
				return;
			drawing.clearSelection();
			drawing.removeShape(_index);
			removeExtra(true);
			_workbook.A = true;
			refreshViewer();
		} catch (Throwable t) {
			report(t);
		}
	}

	@Override
	public final void undo() {
		DrawingManager drawing = drawing();
		if (drawing == null || shape() == null || _index < 0)
			return;
		drawing.addShape(_index, shape());
		removeExtra(false);
		refreshViewer();
	}

	@Override
	public final void writeState(RandomAccessFile stream) throws IOException {
		stream.writeInt(_sheetIndex);
		stream.writeInt(_index);
	}

	/** Reads the sheet and the shape's place, and takes that shape off again. */
	@Override
	public void readState(ExcelViewer excelViewer, HSSFWorkbook workbook, RandomAccessFile stream) throws IOException {
		setUp(excelViewer, workbook, stream.readInt());
		int index = stream.readInt();
		DrawingManager drawing = drawing();
		setShape(drawing == null ? null : drawing.getShape(index));
		redo();
	}

	abstract void setShape(DrawingObject shape);
}
