package com.dalnevia.office.excel.menu;

import com.dalnevia.android.ui.tworowsmenu.TwoRowMenuHelper;
import com.dalnevia.office.excel.ExcelViewer;

/**
 * Joins the spreadsheet editor's ribbon to the editor.
 */
public final class ExcelMenuHelper {

	private ExcelMenuHelper() {
	}

	/** The ribbon tells the listener (the auto hide of the toolbar, null for none) of its use. */
	public static void setup(ExcelViewer viewer, TwoRowMenuHelper.ActivityListener listener) {
		viewer.getTwoRowMenu().setActivityListener(listener);
	}
}
