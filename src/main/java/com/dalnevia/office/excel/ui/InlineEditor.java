package com.dalnevia.office.excel.ui;

import com.dalnevia.office.excel.ExcelViewer;

/**
 * An editor over the viewer's sheets. Ctrl+Tab moves it on to the next sheet tab, the last one
 * wrapping round to the first. ValueCallback is how a dialog's field hears the value typed for
 * it in the formula bar.
 */
public class InlineEditor {

	/** A dialog's field waiting for the value typed for it in the formula bar. */
	public interface ValueCallback extends RangeSelectionDialog.Target {
	}

	protected final ExcelViewer viewer;

	public InlineEditor(ExcelViewer viewer) {
		this.viewer = viewer;
	}

	/** Shows the sheet after the active one, or the first after the last. */
	public void switchToNext() {
		if (viewer.workbook == null) {
			return;
		}
		int count = viewer.workbook.j();
		if (count > 1) {
			int next = (viewer.getActiveSheetIndex() + 1) % count;
			viewer.selectSheet(next);
			viewer.selectTab(next);
		}
	}
}
