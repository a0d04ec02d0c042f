package com.dalnevia.office.excel.ui;

import android.text.Editable;

import com.dalnevia.office.excel.ExcelViewer;
import com.dalnevia.office.excel.tableView.TableView;

/**
 * The viewer's formula helper (ExcelViewer.chartEditor): it is shown while a formula ("=...") is
 * typed in the formula bar or in the cell, and while it is active a reference picked on the table
 * goes into the formula, also from another sheet (the viewer then returns to the edited sheet when
 * the edit ends). F4 turns the reference at the cursor between relative and absolute, as A1 ->
 * $A$1 -> A$1 -> $A1 -> A1. When a dialog handed its field to the formula bar (dialog), Down moves
 * the focus back into that dialog.
 */
public class ChartEditor {

	/** Whether the helper is shown for a formula being typed. */
	public boolean visible;
	/** The dialog whose field the formula bar edits, or null. */
	public ChartEditDialog dialog;

	private ExcelViewer viewer;
	/** Whether references picked on the table go into the formula. */
	private boolean editing;

	public ChartEditor(ExcelViewer viewer) {
		this.viewer = viewer;
	}

	/** Starts with no formula being edited. */
	public void init() {
		visible = false;
		editing = false;
		dialog = null;
	}

	/** Shows the helper for the formula being typed; editing: picked references go into it. */
	public void show(boolean editing) {
		visible = true;
		this.editing = editing;
		redraw();
	}

	/** Hides the helper: the formula is no longer edited. */
	public void hide() {
		if (!visible && !editing) {
			return;
		}
		visible = false;
		editing = false;
		redraw();
	}

	public void setEditing(boolean editing) {
		this.editing = editing;
	}

	/** Whether a formula is being edited (the viewer's isInlineEditing). */
	public boolean isActive() {
		return editing;
	}

	/** Whether the formula edit is still open while the helper itself is hidden. */
	public boolean isOpen() {
		return editing;
	}

	/** Whether the dialog that handed its field to the formula bar can take the focus. */
	public boolean canFocusDialog() {
		return dialog != null && dialog.isShowing() && dialog.getWindow() != null;
	}

	/** Commits the formula being edited into the cell. */
	public void commitEdit() {
		if (viewer != null) {
			viewer.commitEditor(true, false);
		}
	}

	/** The edit ended (committed or dropped): the helper and the editor over the cell hide. */
	public void onEditFinished() {
		hide();
		viewer.hideInlineCellText();
	}

	/** Draws the table again, with or without the formula's references. */
	public void redraw() {
		TableView table = viewer != null ? viewer.getTableView() : null;
		if (table != null) {
			table.invalidate();
		}
	}

	/** F4: turns the reference at the cursor of the focused field to its next relative/absolute form. */
	public void toggle() {
		CellEditText field = viewer != null ? viewer.getFocusedInput() : null;
		if (field == null) {
			return;
		}
		Editable text = field.getText();
		int cursor = field.getSelectionEnd();
		if (text == null || cursor < 0) {
			return;
		}
		int[] bounds = new int[2];
		String next = toggleReference(text, cursor, bounds);
		if (next == null) {
			return;
		}
		text.replace(bounds[0], bounds[1], next);
		field.setSelection(bounds[0] + next.length());
	}

	/**
	 * The next form of the cell reference that ends or stands at the cursor (bounds gets its start
	 * and end), or null when there is none there.
	 */
	static String toggleReference(CharSequence text, int cursor, int[] bounds) {
		int start = Math.min(cursor, text.length());
		while (start > 0 && isReferenceChar(text.charAt(start - 1))) {
			start--;
		}
		int end = Math.min(cursor, text.length());
		while (end < text.length() && isReferenceChar(text.charAt(end))) {
			end++;
		}
		String token = text.subSequence(start, end).toString();
		int k = 0;
		boolean absColumn = k < token.length() && token.charAt(k) == '$';
		if (absColumn) {
			k++;
		}
		int columnStart = k;
		while (k < token.length() && Character.isLetter(token.charAt(k))) {
			k++;
		}
		String column = token.substring(columnStart, k);
		boolean absRow = k < token.length() && token.charAt(k) == '$';
		if (absRow) {
			k++;
		}
		String row = token.substring(k);
		if (column.isEmpty() || column.length() > 3 || row.isEmpty() || !row.matches("[0-9]+")
				|| (start > 0 && (Character.isLetterOrDigit(text.charAt(start - 1)) || text.charAt(start - 1) == '_'))) {
			return null;
		}
		bounds[0] = start;
		bounds[1] = end;
		// relative -> absolute -> absolute row -> absolute column -> relative
		if (!absColumn && !absRow) {
			return "$" + column + "$" + row;
		}
		if (absColumn && absRow) {
			return column + "$" + row;
		}
		if (absRow) {
			return "$" + column + row;
		}
		return column + row;
	}

	private static boolean isReferenceChar(char c) {
		return c == '$' || (c < 128 && Character.isLetterOrDigit(c));
	}

	/** Lets the viewer go (it is being destroyed). */
	public void release() {
		visible = false;
		editing = false;
		dialog = null;
		viewer = null;
	}
}
