package com.dalnevia.office.excel.ui;

/**
 * Picking a range on the sheet for an input: the formula being typed (Listener) or a dialog's
 * field (RangeSelectListener) hears the reference picked.
 */
public final class RangeSelector {

	private RangeSelector() {
	}

	/** Hears the reference of the cells picked while a formula is typed. */
	public interface Listener {
		void onReferenceSelected(String reference);
	}

	/** Hears the range picked for a dialog's field; null or empty when the pick was abandoned. */
	public interface RangeSelectListener {
		void onRangeSelected(String range);
	}
}
