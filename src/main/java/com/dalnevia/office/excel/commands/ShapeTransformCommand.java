/*
 * Moves, sizes or turns a drawing shape and can undo it. A place is nine ints: the two anchor
 * cells with their offsets, then the rotation for a PictureShape (0 for any other shape).
 * setTarget takes the place before the change and record takes it after; redo writes _after back
 * to the shape and undo writes _before. Only _after goes to the edit log. readState finds the
 * shape by its index, takes its current place as _before and calls redo.
 */
package com.dalnevia.office.excel.commands;

import com.dalnevia.office.excel.ExcelViewer;
import com.dalnevia.office.excel.drawing.DrawingManager;
import com.dalnevia.office.excel.drawing.DrawingObject;
import com.dalnevia.office.excel.drawing.PictureShape;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.ref.WeakReference;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;

/**
 * Moves, sizes or turns a shape: setTarget keeps its place before, record its place after;
 * redo and undo put the shape at one or the other.
 */
public class ShapeTransformCommand extends SheetCommand {
	private DrawingObject _shape;
	/**
	 * Stays -1 until setTarget or readState gives an index into the sheet's drawings.
	 */
	private int _shapeIndex = -1;
	/** col1, dx1, row1, dy1, col2, dx2, row2, dy2, rotation */
	private int[] _before;
	private int[] _after;

	public final void init(ExcelViewer viewer, HSSFWorkbook workbook, int sheetIndex) {
		_excelViewerRef = new WeakReference<>(viewer);
		_workbook = workbook;
		_sheetIndex = sheetIndex;
	}

	public final void begin(ExcelViewer viewer, HSSFWorkbook workbook, int sheetIndex) {
		init(viewer, workbook, sheetIndex);
	}

	public final void setTarget(DrawingObject shape, int shapeIndex, DrawingManager.SheetView view) {
		_shape = shape;
		_shapeIndex = shapeIndex;
		_before = place(shape);
	}

	public final void record(DrawingObject shape) {
		_after = place(shape);
	}

	public final void finish() {
		_workbook.A = true;
	}

	private static int[] place(DrawingObject shape) {
		// The rotation slot is filled for every shape, so the array always holds nine ints, the
		// count that readState reads back.
		return new int[] { shape.getCol1(), shape.getDx1(), shape.getRow1(), shape.getDy1(), shape.getCol2(),
				shape.getDx2(), shape.getRow2(), shape.getDy2(),
				shape instanceof PictureShape ? ((PictureShape) shape).getRotation() : 0 };
	}

	private void put(int[] place) {
		// A null _shape (no shape at the index on reload) or a place that was never taken makes
		// this do nothing.
		if (_shape == null || place == null)
			return;
		_shape.setCol1(place[0]);
		_shape.setDx1(place[1]);
		_shape.setRow1(place[2]);
		_shape.setDy1(place[3]);
		_shape.setCol2(place[4]);
		_shape.setDx2(place[5]);
		_shape.setRow2(place[6]);
		_shape.setDy2(place[7]);
		if (_shape instanceof PictureShape)
			((PictureShape) _shape).setRotation(place[8]);
		// The anchor is refreshed once, after all eight anchor setters have run.
		_shape.refreshAnchor();
		refreshViewer();
	}

	@Override
	public final void redo() {
		put(_after);
	}

	@Override
	public final void undo() {
		put(_before);
	}

	@Override
	public final int getCommandId() {
		return 86;
	}

	@Override
	public final void writeState(RandomAccessFile stream) throws IOException {
		stream.writeInt(_sheetIndex);
		stream.writeInt(_shapeIndex);
		for (int value : _after)
			stream.writeInt(value);
	}

	@Override
	public final void readState(ExcelViewer excelViewer, HSSFWorkbook workbook, RandomAccessFile stream) throws IOException {
		init(excelViewer, workbook, stream.readInt());
		_shapeIndex = stream.readInt();
		_after = new int[9];
		for (int k = 0; k < _after.length; k++)
			_after[k] = stream.readInt();
		DrawingManager drawing = drawing();
		_shape = drawing == null ? null : drawing.getShape(_shapeIndex);
		// _before is the shape's place as loaded, before the replayed edit, so an undo after a
		// reload returns the shape there.
		if (_shape != null)
			_before = place(_shape);
		redo();
	}

	@Override
	public final void release() {
		super.release();
		_shape = null;
	}
}
