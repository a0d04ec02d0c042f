package com.dalnevia.office.excel.ui;

import com.dalnevia.office.excel.ExcelViewer;

/**
 * The editor of the active cell in place (the inline cell text over the cell).
 */
public class CellEditor extends InlineEditor {

	public CellEditor(ExcelViewer viewer) {
		super(viewer);
	}

	public void show() {
		viewer.showInlineCellText();
	}

	public void dismiss() {
		viewer.hideInlineCellText();
	}

	/** The editor shows the cell's text again. */
	public void refresh() {
		viewer.refreshInlineText();
	}
}
