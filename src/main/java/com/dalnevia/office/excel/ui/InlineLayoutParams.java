package com.dalnevia.office.excel.ui;

/**
 * The layout parameters that the spreadsheet viewer names for its inline editor; placing a view
 * over the sheet is OffsetLayoutParams' (the viewer's inline editor uses it, as the filter panel does).
 */
public final class InlineLayoutParams {

	private InlineLayoutParams() {
	}
}
