package com.dalnevia.office.excel.commands;

import com.dalnevia.office.excel.drawing.DrawingObject;
import com.dalnevia.office.excel.drawing.TextBoxShape;

/** Deletes a text box of a sheet (fields set by the caller, then init()). */
public class DeleteTextBoxCommand extends DeleteShapeCommand {
	public TextBoxShape _textBox;

	public final void init() {
		redo();
	}

	@Override
	DrawingObject shape() {
		return _textBox;
	}

	@Override
	void setShape(DrawingObject shape) {
		_textBox = shape instanceof TextBoxShape ? (TextBoxShape) shape : null;
	}

	@Override
	public final int getCommandId() {
		return 82;
	}

	@Override
	public final void release() {
		super.release();
		_textBox = null;
	}
}
