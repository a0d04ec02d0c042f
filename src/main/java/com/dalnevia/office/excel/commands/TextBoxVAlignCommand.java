package com.dalnevia.office.excel.commands;

import com.dalnevia.office.excel.drawing.TextBoxShape;

/** Sets where a text box's text stands (0 top, 1 middle, 2 bottom); undo puts the old place back. */
public class TextBoxVAlignCommand extends TextBoxColorCommand {

	@Override
	int swap(TextBoxShape box, int value) {
		int old = box.verticalAlignment;
		box.verticalAlignment = value;
		box.updateLayout();
		return old;
	}

	@Override
	public final int getCommandId() {
		return 85;
	}
}
