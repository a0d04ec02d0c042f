package com.dalnevia.office.excel;

import com.fenlerel.customUi.ColorPickerPopup;
import com.dalnevia.office.util.DialogUtils;

/**
 * The colour picker of the borders menu: the picked colour goes to the borders button and the
 * borders of the selection (ExcelViewer.BordersColorListener).
 */
public final class BorderColorPicker {

	private BorderColorPicker() {
	}

	public static void show(ExcelViewer viewer, int color) {
		ColorPickerPopup popup = new ColorPickerPopup(viewer.activity);
		popup.setColor(color);
		popup.setListener(viewer.new BordersColorListener());
		DialogUtils.show(popup);
	}
}
