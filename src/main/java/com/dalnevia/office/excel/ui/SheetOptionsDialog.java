package com.dalnevia.office.excel.ui;

import android.content.DialogInterface;

import com.dalnevia.office.excel.ExcelViewer;
import com.dalnevia.office.excel.R;

/**
 * The sheet tab's menu (a long press on a tab, once the workbook's structure may be changed):
 * insert a sheet, delete, rename or hide the active one. Each pick runs the viewer's action.
 */
public class SheetOptionsDialog extends android.support.v7.app.AlertDialog {

	public SheetOptionsDialog(final ExcelViewer viewer) {
		super(viewer.activity);
		final CharSequence[] items = { viewer.activity.getString(R.string.excel_insert_sheet),
				viewer.activity.getString(R.string.excel_delete_sheet_title),
				viewer.activity.getString(R.string.excel_rename_sheet),
				viewer.activity.getString(R.string.excel_hide_sheet) };
		android.widget.ListView list = new android.widget.ListView(viewer.activity);
		list.setAdapter(new android.widget.ArrayAdapter<CharSequence>(viewer.activity,
				android.R.layout.simple_list_item_1, items));
		list.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(android.widget.AdapterView<?> parent, android.view.View view, int position, long id) {
				dismiss();
				int sheet = viewer.getActiveSheetIndex();
				switch (position) {
				case 0:
					viewer.insertSheet();
					break;
				case 1:
					viewer.deleteSheet(sheet);
					break;
				case 2:
					viewer.renameSheet(sheet);
					break;
				default:
					viewer.hideSheet(sheet);
					break;
				}
			}
		});
		setView(list);
		setButton(BUTTON_NEGATIVE, viewer.activity.getString(R.string.cancel), (DialogInterface.OnClickListener) null);
	}
}
