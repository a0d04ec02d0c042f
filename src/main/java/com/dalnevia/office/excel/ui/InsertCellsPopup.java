package com.dalnevia.office.excel.ui;

import android.content.DialogInterface;
import android.view.MenuItem;

import com.dalnevia.office.excel.ExcelViewer;
import com.dalnevia.office.excel.R;
import com.dalnevia.office.excel.tableView.Selection;

/**
 * "Insert cells": the two ways to make room for the selection, shift cells right or shift cells down;
 * the pick goes to the table, which inserts the selection's cells (whole rows or columns when the
 * selection spans them).
 */
public final class InsertCellsPopup {

	private InsertCellsPopup() {
	}

	public static void show(final Selection selection, final ExcelViewer viewer, MenuItem menuItem) {
		if (selection == null || viewer == null || viewer.activity == null) {
			return;
		}
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(viewer.activity);
		builder.setTitle(menuItem != null && menuItem.getTitle() != null ? menuItem.getTitle()
				: viewer.activity.getString(R.string.excel_insert_cells));
		builder.setItems(R.array.excel_insert_cells_options, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try {
					// 0: shift cells right, 1: shift cells down.
					viewer.getTableView().insertSelectedCells(which == 0);
				} catch (Throwable error) {
					com.dalnevia.office.exceptions.ErrorReporter.report(viewer.activity, error, null);
				}
			}
		});
		builder.setNegativeButton(R.string.cancel, null);
		builder.show();
	}
}
