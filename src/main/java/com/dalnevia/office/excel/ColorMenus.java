package com.dalnevia.office.excel;

import android.view.View;

import com.dalnevia.office.util.DialogUtils;
import com.fenlerel.customUi.ColorPicker;
import com.fenlerel.customUi.ColorPickerPopup;

/**
 * The colour pickers of the toolbar's colour buttons: the picked colour becomes the button's
 * colour and is applied to the selection.
 */
public final class ColorMenus {

	private ColorMenus() {
	}

	/** The fill colour of the selected cells. */
	public static void showHighlight(final ExcelViewer viewer, View anchor) {
		ColorPickerPopup popup = new ColorPickerPopup(viewer.activity);
		popup.setColor(viewer.highlightColor);
		popup.setListener(new ColorPicker.OnColorSelectedListener() {
			@Override
			public void setColor(int color) {
				viewer.highlightColor = color;
				viewer.applyCellColor(color);
				viewer.refreshMenus();
			}

			@Override
			public void reset() {
			}
		});
		DialogUtils.show(popup);
	}

	/** The font colour of the selected cells or of the text box being edited. */
	public static void showTextColor(ExcelViewer viewer, View anchor) {
		ColorPickerPopup popup = new ColorPickerPopup(viewer.activity);
		popup.setColor(viewer.textColor);
		popup.setListener(viewer.new ColorPickListener());
		DialogUtils.show(popup);
	}
}
