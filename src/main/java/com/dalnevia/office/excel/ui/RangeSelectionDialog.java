package com.dalnevia.office.excel.ui;

/**
 * The dialogs that hand one of their fields over to the formula bar while its value is typed there
 * or picked on the sheet (ExcelViewer.startInlineEdit): the dialog hides, and its Target hears the
 * value when the inline edit ends.
 */
public final class RangeSelectionDialog {

	private RangeSelectionDialog() {
	}

	/** Hears the field's value when the inline edit ends (the text it had when the edit was left). */
	public interface Target {
		void onValue(String value);
	}
}
