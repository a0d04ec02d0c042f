package com.dalnevia.office.excel.ui;

/**
 * The hint of the function being typed while the formula bar edits a dialog's field
 * (ExcelViewer.showFunctionHint): hint holds the function's signature, hintView shows it.
 */
public class FunctionHintPanel {

	/** The signature of the function the cursor is in; null for none. */
	public static final class Hint {
		public String text;
	}

	/** Shows the hint's text again. */
	public interface HintView {
		void refresh();
	}

	public Hint hint;
	public HintView hintView;
}
