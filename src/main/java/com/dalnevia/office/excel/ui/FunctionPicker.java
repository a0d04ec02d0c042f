package com.dalnevia.office.excel.ui;

/**
 * The function a formula is being typed in: its hint (the function's arguments) shows while the
 * cursor is inside the function's parentheses.
 */
public final class FunctionPicker {

	private FunctionPicker() {
	}

	/** Shows and hides the hint of a function. */
	public interface Listener {
		void showFunctionHint(String name);

		void hideFunctionHint();
	}
}
