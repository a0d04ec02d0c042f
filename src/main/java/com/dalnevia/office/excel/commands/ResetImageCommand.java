/*
 * Moves a picture shape between two anchors, each made of four cells and four offsets. redo
 * applies the new set and marks the command executed; undo applies the old set and clears the
 * mark; both go through place. Callers normally fill the public fields directly. readState instead
 * reads the sheet index, shape index and new anchor, finds the shape, takes its current anchor as
 * the old one, and redoes.
 */
package com.dalnevia.office.excel.commands;

import com.dalnevia.office.excel.ExcelViewer;
import com.dalnevia.office.excel.drawing.PictureShape;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.ref.WeakReference;

import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;

/**
 * Gives a picture back its own size (the table view sets the old and new anchors: cells and
 * offsets); redo puts the picture at the new anchor, undo at the old one.
 */
public class ResetImageCommand extends ExcelUndoCommand {
	public WeakReference<ExcelViewer> _excelViewerRef;
	public HSSFWorkbook _workBook;
	public int _sheetIdx = -1;
	public PictureShape _shape;
	public int _shapeIndex = -1;
	public int _oldtopCell, _oldbottomCell, _oldleftCell, _oldrightCell;
	public int _oldleftOffset, _oldtopOffset, _oldrightOffset, _oldbottomOffset;
	public int _topCell, _bottomCell, _leftCell, _rightCell;
	public int _leftOffset, _topOffset, _rightOffset, _bottomOffset;
	private boolean _executed;

	public final ExcelViewer getExcelViewer() {
		return _excelViewerRef == null ? null : _excelViewerRef.get();
	}

	/** Whether the new anchor was set (the command was done). */
	public final boolean isExecuted() {
		return _executed;
	}

	private void place(int top, int bottom, int left, int right, int leftOffset, int topOffset, int rightOffset,
			int bottomOffset) {
		// Without a shape, nothing moves and the workbook is not marked. The viewer gets a layout
		// update only if it is still reachable.
		if (_shape == null)
			return;
		_shape.setRow1(top);
		_shape.setRow2(bottom);
		_shape.setCol1(left);
		_shape.setCol2(right);
		_shape.setDx1(leftOffset);
		_shape.setDy1(topOffset);
		_shape.setDx2(rightOffset);
		_shape.setDy2(bottomOffset);
		_shape.refreshAnchor();
		if (_workBook != null)
			_workBook.A = true;
		ExcelViewer viewer = getExcelViewer();
		if (viewer != null)
			viewer.postUpdateLayout();
	}

	@Override
	public final void redo() {
		place(_topCell, _bottomCell, _leftCell, _rightCell, _leftOffset, _topOffset, _rightOffset, _bottomOffset);
		_executed = true;
	}

	@Override
	public final void undo() {
		place(_oldtopCell, _oldbottomCell, _oldleftCell, _oldrightCell, _oldleftOffset, _oldtopOffset, _oldrightOffset,
				_oldbottomOffset);
		_executed = false;
	}

	@Override
	public final int getCommandId() {
		return 87;
	}

	@Override
	public final void writeState(RandomAccessFile stream) throws IOException {
		// Only the new anchor is written: top, bottom, left and right cell, then left, top, right
		// and bottom offset. readState reads the values in the same order.
		stream.writeInt(_sheetIdx);
		stream.writeInt(_shapeIndex);
		int[] values = { _topCell, _bottomCell, _leftCell, _rightCell, _leftOffset, _topOffset, _rightOffset, _bottomOffset };
		for (int value : values)
			stream.writeInt(value);
	}

	@Override
	public final void readState(ExcelViewer excelViewer, HSSFWorkbook workbook, RandomAccessFile stream) throws IOException {
		_excelViewerRef = new WeakReference<>(excelViewer);
		_workBook = workbook;
		_sheetIdx = stream.readInt();
		_shapeIndex = stream.readInt();
		_topCell = stream.readInt();
		_bottomCell = stream.readInt();
		_leftCell = stream.readInt();
		_rightCell = stream.readInt();
		_leftOffset = stream.readInt();
		_topOffset = stream.readInt();
		_rightOffset = stream.readInt();
		_bottomOffset = stream.readInt();
		HSSFSheet sheet = workbook.f(_sheetIdx);
		// The shape is found by its index in the sheet's drawing. If the sheet is missing, or the
		// object there is not a picture, _shape stays null and redo changes nothing.
		Object shape = sheet == null ? null : sheet.r().getShape(_shapeIndex);
		_shape = shape instanceof PictureShape ? (PictureShape) shape : null;
		if (_shape != null) {
			// The old anchor is the shape's anchor when the state is read. An undo after readState
			// therefore returns the picture to where the loaded workbook had it.
			_oldtopCell = _shape.getRow1();
			_oldbottomCell = _shape.getRow2();
			_oldleftCell = _shape.getCol1();
			_oldrightCell = _shape.getCol2();
			_oldleftOffset = _shape.getDx1();
			_oldtopOffset = _shape.getDy1();
			_oldrightOffset = _shape.getDx2();
			_oldbottomOffset = _shape.getDy2();
		}
		redo();
	}

	@Override
	public final void release() {
		_excelViewerRef = null;
		_workBook = null;
		_shape = null;
	}
}
