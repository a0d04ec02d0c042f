package com.dalnevia.office.excel;

import com.dalnevia.office.excel.ui.CellEditText;
import com.dalnevia.office.excel.ui.ChartHelper;
import com.dalnevia.office.excel.ui.RangeSelectionDialog;

/**
 * A dialog's field edited in the formula bar (ExcelViewer.startInlineEdit): the dialog hides while
 * the value is typed or picked on the sheet. When the edit ends (finishInlineEdit) the request
 * tells how, and the dialog is reopened: the cell editor comes back and the dialog's Target hears
 * the formula bar's text, or the field's old text when the edit was left.
 */
public final class InlineSelectionState extends ChartHelper {

	/**
	 * How the edit ended. finishInlineEdit sets confirmed from its flag, which the viewer passes as
	 * false when Enter, Tab or the OK button end the edit and as true when the back key or the
	 * editor's cancel button leave it (the field then keeps its text).
	 */
	public static final class Request {
		public boolean confirmed;
	}

	/** Hands the value back to the dialog that started the edit, which shows itself again. */
	public final class PendingDialog {
		private final Request ending;

		PendingDialog(Request ending) {
			this.ending = ending;
		}

		public void reopen() {
			String value = initialText;
			if (!ending.confirmed) {
				CellEditText text = viewer.getCellText();
				value = text == null ? initialText : text.getText().toString();
			}
			viewer.cancelInlineEdit();
			if (target != null) {
				target.onValue(value);
			}
		}
	}

	final ExcelViewer viewer;
	final RangeSelectionDialog.Target target;
	final String initialText;
	public Request request;
	public PendingDialog dialog;

	public InlineSelectionState(final ExcelViewer viewer, RangeSelectionDialog.Target target, String text) {
		this.viewer = viewer;
		this.target = target;
		this.initialText = text == null ? "" : text;
		request = new Request();
		dialog = new PendingDialog(request);
		hint = new Hint();
		hintView = new HintView() {
			@Override
			public void refresh() {
				viewer.setFormulaHint(hint.text);
			}
		};
	}
}
