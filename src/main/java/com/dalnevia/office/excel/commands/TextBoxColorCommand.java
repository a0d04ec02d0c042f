/*
 * Changes one int on a text box, here its fill colour, and can undo it. The box is looked up by
 * index in the sheet's drawings on each redo and undo, and only a TextBoxShape is changed. swap
 * writes the new value and returns the old one, which redo keeps for undo. TextBoxVAlignCommand
 * reuses all of this by overriding swap.
 */
package com.dalnevia.office.excel.commands;

import com.dalnevia.office.excel.ExcelViewer;
import com.dalnevia.office.excel.drawing.DrawingManager;
import com.dalnevia.office.excel.drawing.DrawingObject;
import com.dalnevia.office.excel.drawing.TextBoxShape;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.ref.WeakReference;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;

/** Sets the fill colour of a text box (the sheet's shape at an index); undo puts the old one back. */
public class TextBoxColorCommand extends SheetCommand {
	int _shapeIndex = -1;
	int _value;
	private int _oldValue;

	public final void init(ExcelViewer viewer, HSSFWorkbook workbook, int sheetIndex, int shapeIndex, int value) {
		_excelViewerRef = new WeakReference<>(viewer);
		_workbook = workbook;
		_sheetIndex = sheetIndex;
		_shapeIndex = shapeIndex;
		_value = value;
	}

	final TextBoxShape textBox() {
		DrawingManager drawing = drawing();
		DrawingObject shape = drawing == null ? null : drawing.getShape(_shapeIndex);
		// Another shape type, or no shape at that index, gives null, and redo and undo then do
		// nothing.
		return shape instanceof TextBoxShape ? (TextBoxShape) shape : null;
	}

	/** Sets the box's value and answers the one it had. */
	int swap(TextBoxShape box, int value) {
		int old = box.fillColor;
		box.fillColor = value;
		return old;
	}

	@Override
	public final void redo() {
		TextBoxShape box = textBox();
		if (box == null)
			return;
		_oldValue = swap(box, _value);
		_workbook.A = true;
		refreshViewer();
	}

	@Override
	public final void undo() {
		TextBoxShape box = textBox();
		if (box == null)
			return;
		swap(box, _oldValue);
		refreshViewer();
	}

	@Override
	public int getCommandId() {
		return 84;
	}

	@Override
	public final void writeState(RandomAccessFile stream) throws IOException {
		stream.writeInt(_sheetIndex);
		stream.writeInt(_shapeIndex);
		stream.writeInt(_value);
	}

	@Override
	public final void readState(ExcelViewer excelViewer, HSSFWorkbook workbook, RandomAccessFile stream) throws IOException {
		// Java evaluates arguments left to right, so the three ints are read in the order
		// writeState wrote them: sheet, shape, value.
		init(excelViewer, workbook, stream.readInt(), stream.readInt(), stream.readInt());
		redo();
	}
}
