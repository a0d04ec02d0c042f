package com.dalnevia.office.excel.tableView;

import com.dalnevia.office.excel.ExcelViewer;

import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.Table;

import java.util.ArrayList;

/**
 * Keeps the column headings of the active sheet's tables (those with a heading row) and redraws the
 * grid's headings when the sheet or the edit mode changes.
 */
public class ColumnHeaderHelper extends ColumnHeaderCache {

	private final ExcelViewer viewer;

	public ColumnHeaderHelper(ExcelViewer viewer) {
		this.viewer = viewer;
	}

	/** Reads the headings of the sheet now shown. */
	public void update() {
		if (entries == null) {
			entries = new ArrayList<>();
		}
		entries.clear();
		HSSFSheet sheet = viewer.getActiveSheet();
		if (sheet != null) {
			for (Table table : sheet.tables()) {
				if (!table.f_3) {
					continue;
				}
				for (int column = table.a.b; column <= table.a.d; column++) {
					String text = table.c(column - table.a.b);
					if (text != null) {
						entries.add(new Entry(column, text));
					}
				}
			}
		}
		redraw();
	}

	/** The edit mode changed: the headings are read again and drawn. */
	public void refresh() {
		update();
	}

	/** The headings are dropped: the grid shows the column letters. */
	public void hide() {
		if (entries != null) {
			entries.clear();
		}
		redraw();
	}

	private void redraw() {
		TableView view = viewer.getTableView();
		if (view != null) {
			view.postInvalidate();
		}
	}
}
