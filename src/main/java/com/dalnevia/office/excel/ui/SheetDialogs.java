package com.dalnevia.office.excel.ui;

import android.app.Activity;
import android.content.DialogInterface;

import com.dalnevia.office.excel.ExcelViewer;
import com.dalnevia.office.excel.R;
import com.dalnevia.office.excel.tableView.Selection;
import com.dalnevia.office.excel.tableView.TableSheet;
import com.dalnevia.office.excel.tableView.TableView;
import com.fenlerel.widgets.NumberPicker;

/**
 * The small dialogs the viewer's menu opens on the sheet: zoom (a percentage picker, or the fixed
 * zooms), row height, column width, the conditional formatting menu and the data validation confirmations.
 */
public final class SheetDialogs {

	/** The zooms the table accepts (TableView refuses others) and the fixed ones offered. */
	static final int MIN_ZOOM = 25;
	static final int MAX_ZOOM = 150;
	static final int[] FIXED_ZOOMS = { 25, 50, 75, 100, 125, 150 };

	/** The largest row height (points) and column width (characters) a sheet holds. */
	static final int MAX_ROW_POINTS = 409;
	static final int MAX_COLUMN_CHARACTERS = 255;

	/** The viewer's menu ids (onMenuItem) of the conditional formatting menu's entries, in order. */
	static final int[] CONDITIONAL_FORMATTING_ITEMS = { 20, 21, 22, 23, 24, 25 };

	private SheetDialogs() {
	}

	/** Zoom: a percentage picker starting at the table's zoom; OK sets it. */
	public static void showZoom(Activity activity, final ExcelViewer viewer) {
		final TableView table = viewer.getTableView();
		if (table == null) {
			return;
		}
		final NumberPicker picker = new NumberPicker(activity);
		picker.setRange(MIN_ZOOM, MAX_ZOOM);
		picker.setCurrent(Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, Math.round(table.getZoom() * 100))));
		new android.support.v7.app.AlertDialog.Builder(activity).setTitle(R.string.excel_zoom_title).setView(picker)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						table.setZoom(picker.getCurrent());
					}
				}).setNegativeButton(R.string.cancel, null).show();
	}

	/** Zoom: the fixed zooms as a list; a pick sets it. */
	public static void showZoomPicker(Activity activity, final ExcelViewer viewer) {
		final TableView table = viewer.getTableView();
		if (table == null) {
			return;
		}
		String[] items = new String[FIXED_ZOOMS.length];
		for (int i = 0; i < items.length; i++) {
			items[i] = FIXED_ZOOMS[i] + "%";
		}
		new android.support.v7.app.AlertDialog.Builder(activity).setTitle(R.string.excel_zoom_title)
				.setItems(items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						table.setZoom(FIXED_ZOOMS[which]);
					}
				}).setNegativeButton(R.string.cancel, null).show();
	}

	/** Row height: points (0 hides the rows), starting at the first selected row's; OK sets the selected rows'. */
	public static void showFormatRow(Activity activity, final ExcelViewer viewer) {
		showSize(activity, viewer, true);
	}

	/** Column width: characters (0 hides the columns), starting at the first selected column's; OK sets the selected columns'. */
	public static void showFormatColumn(Activity activity, final ExcelViewer viewer) {
		showSize(activity, viewer, false);
	}

	/** Rows: points, stored as twips (20 a point). Columns: characters, stored in 1/256 of a character. */
	private static void showSize(Activity activity, final ExcelViewer viewer, final boolean rows) {
		final TableView table = viewer.getTableView();
		final Selection selection = table != null ? table.getSelection() : null;
		final TableSheet sheet = table != null ? table.getTableSheet() : null;
		if (selection == null || sheet == null) {
			return;
		}
		final NumberPicker picker = new NumberPicker(activity);
		picker.setRange(0, rows ? MAX_ROW_POINTS : MAX_COLUMN_CHARACTERS);
		picker.setCurrent(rows ? sheet.getRowHeightUnits(selection.top) / 20 : sheet.getColumnWidthUnits(selection.left) / 256);
		new android.support.v7.app.AlertDialog.Builder(activity)
				.setTitle(rows ? R.string.excel_row_height_title : R.string.excel_column_width_title).setView(picker)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						int size = picker.getCurrent();
						if (rows) {
							for (int row = selection.top; row <= selection.bottom; row++) {
								sheet.setRowHeight(row, size * 20);
							}
						} else {
							for (int col = selection.left; col <= selection.right; col++) {
								sheet.setColumnWidth(col, size * 256);
							}
						}
						viewer.postUpdateLayout();
					}
				}).setNegativeButton(R.string.cancel, null).show();
	}

	/**
	 * Conditional formatting: highlight cells, top/bottom/average, duplicate values, unique values,
	 * clear rules, rules manager; a pick runs the viewer's menu action of that entry.
	 */
	public static void showConditionalFormatting(Activity activity, final ExcelViewer viewer) {
		new android.support.v7.app.AlertDialog.Builder(activity).setTitle(R.string.conditional_formatting)
				.setItems(R.array.excel_conditional_formatting_menu, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						viewer.onMenuItem(CONDITIONAL_FORMATTING_ITEMS[which]);
					}
				}).setNegativeButton(R.string.cancel, null).show();
	}

	/**
	 * The selection holds cells with and without the data validation: Yes extends it to the whole
	 * selection (the listener opens the validation dialog), the neutral button selects the cells
	 * the validation covers.
	 */
	public static void showConfirm(ExcelViewer viewer, DialogInterface.OnClickListener listener) {
		showValidationConfirm(viewer, R.string.excel_validation_extend_question, listener);
	}

	/** The selection holds more than one data validation: Yes replaces them by one. */
	public static void showConfirmMany(ExcelViewer viewer, DialogInterface.OnClickListener listener) {
		showValidationConfirm(viewer, R.string.excel_validation_many_question, listener);
	}

	private static void showValidationConfirm(ExcelViewer viewer, int message, DialogInterface.OnClickListener listener) {
		new android.support.v7.app.AlertDialog.Builder(viewer.activity).setTitle(R.string.excel_data_validation_title)
				.setMessage(message).setPositiveButton(R.string.yes, listener)
				.setNeutralButton(R.string.excel_validation_select, listener)
				.setNegativeButton(R.string.cancel, listener).show();
	}
}
