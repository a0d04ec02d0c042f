package com.dalnevia.office.excel.tableView;

import android.app.Activity;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dalnevia.office.excel.ExcelViewer;
import com.dalnevia.office.excel.ui.RangeSelector;

/**
 * The table while a range is picked for a dialog's field (ExcelViewer.selectRangeForInput): a hint
 * over the table shows the range picked so far; when the pick ends the hint goes, and the field's
 * listener hears the range if the pick was accepted, or null if it was left.
 */
public class TableViewState {

	/** Answers whether the state's toggle was accepted (ExcelViewer's SelectionChangeHandler). */
	public interface ToggleListener {
		void onToggle(boolean accepted);
	}

	/** Hears how the pick ended; told when the hint goes. */
	public final class PendingCallback implements PopupWindow.OnDismissListener {
		public boolean accepted;

		@Override
		public void onDismiss() {
			if (listener != null)
				listener.onRangeSelected(accepted ? reference : null);
		}
	}

	private final RangeSelector.RangeSelectListener listener;
	private final TextView hintText;
	/** The range picked so far (the field's text when the pick starts). */
	public String reference;
	/** The reference is taken from the table's selection rather than from the text reported. */
	public boolean useSelection;
	public PendingCallback pendingCallback;
	public PopupWindow hintPopup;

	public TableViewState(ExcelViewer viewer, RangeSelector.RangeSelectListener listener, String caption,
			String text, boolean dependsOnCurrent) {
		this.listener = listener;
		this.reference = text;
		this.pendingCallback = new PendingCallback();
		Activity activity = viewer.getActivity();
		hintText = new TextView(activity);
		hintText.setText(caption);
		hintPopup = new PopupWindow(hintText, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		hintPopup.setOnDismissListener(pendingCallback);
		TableView table = viewer.getTableView();
		if (table != null && table.getWindowToken() != null)
			hintPopup.showAtLocation(table, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
	}

	/** The range picked now: shown in the hint, and handed on when the pick is accepted. */
	public void setReference(String text) {
		reference = text;
		hintText.setText(text);
	}
}
