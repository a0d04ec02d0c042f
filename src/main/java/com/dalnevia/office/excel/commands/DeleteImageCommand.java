/*
 * A DeleteShapeCommand for a picture that only supplies the shape; init binds the viewer, workbook
 * and sheet, then deletes the picture at once.
 */
package com.dalnevia.office.excel.commands;

import com.dalnevia.office.excel.ExcelViewer;
import com.dalnevia.office.excel.drawing.DrawingObject;
import com.dalnevia.office.excel.drawing.PictureShape;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;

/** Deletes a picture of a sheet. */
public class DeleteImageCommand extends DeleteShapeCommand {
	public PictureShape _shape;

	public final void init(ExcelViewer viewer, HSSFWorkbook workbook, int sheetIndex, PictureShape shape) {
		setUp(viewer, workbook, sheetIndex);
		_shape = shape;
		redo();
	}

	@Override
	DrawingObject shape() {
		return _shape;
	}

	@Override
	void setShape(DrawingObject shape) {
		// Anything but a PictureShape becomes null, and the base class then skips the delete.
		_shape = shape instanceof PictureShape ? (PictureShape) shape : null;
	}

	@Override
	public final int getCommandId() {
		return 81;
	}

	@Override
	public final void release() {
		super.release();
		_shape = null;
	}
}
