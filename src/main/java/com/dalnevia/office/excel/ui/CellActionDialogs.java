package com.dalnevia.office.excel.ui;

import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import com.dalnevia.office.excel.ExcelViewer;
import com.dalnevia.office.excel.R;
import com.dalnevia.office.excel.tableView.TableView;

/**
 * The choices of the Delete and Data validation buttons, as a menu anchored to the tapped view:
 * each runs the viewer's action of that entry (ExcelViewer.onMenuItem: 28/29 delete cells shifting
 * left/up, 0 delete rows, 1 delete columns, 27 data validation), deletes the sheet (it asks first) or
 * switches the circles around invalid data.
 */
public final class CellActionDialogs {

	private CellActionDialogs() {
	}

	/** Delete cells shifting the others left or up, delete the entire rows or columns, or the sheet. */
	public static void showDelete(final ExcelViewer viewer, View anchor) {
		CharSequence[] cells = viewer.activity.getResources().getTextArray(R.array.excel_delete_cells_options);
		show(viewer, anchor, new CharSequence[] { cells[0], cells[1], cells[2], cells[3],
				viewer.activity.getString(R.string.excel_delete_sheet_title) }, new int[] { 28, 29, 0, 1, -3 });
	}

	/** The data validation dialog, circle invalid data, clear the circles. */
	public static void showDataValidation(final ExcelViewer viewer, View anchor) {
		show(viewer, anchor, new CharSequence[] { viewer.activity.getString(R.string.excel_data_validation),
				viewer.activity.getString(R.string.excel_circle_invalid_data),
				viewer.activity.getString(R.string.excel_clear_validation_circles) }, new int[] { 27, -1, -2 });
	}

	private static void show(final ExcelViewer viewer, View anchor, CharSequence[] titles, final int[] actions) {
		if (viewer == null || viewer.activity == null) {
			return;
		}
		if (anchor == null) {
			anchor = viewer.getTableView();
		}
		PopupMenu menu = new PopupMenu(viewer.activity, anchor);
		for (int i = 0; i < titles.length; i++) {
			menu.getMenu().add(Menu.NONE, i, i, titles[i]);
		}
		menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				int action = actions[item.getItemId()];
				if (action >= 0) {
					viewer.onMenuItem(action);
				} else if (action == -3) {
					viewer.deleteSheet(viewer.getActiveSheetIndex());
				} else {
					TableView table = viewer.getTableView();
					if (table != null) {
						table.setCircleInvalid(action == -1);
						table.postInvalidate();
					}
				}
				return true;
			}
		});
		menu.show();
	}
}
