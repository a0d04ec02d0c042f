package com.dalnevia.office.excel.ui;

/**
 * The range picker that the spreadsheet viewer names; picking a range for a dialog's field is
 * RangeSelector's (its RangeSelectListener hears the range).
 */
public final class RangePicker {

	private RangePicker() {
	}
}
