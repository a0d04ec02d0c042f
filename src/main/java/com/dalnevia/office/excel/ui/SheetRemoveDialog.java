package com.dalnevia.office.excel.ui;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.dalnevia.office.excel.R;

/**
 * "Delete sheet": the workbook's sheets by name; a tap closes the list and hands the sheet's index to
 * the callback (the viewer then asks for a confirmation and deletes it).
 */
public class SheetRemoveDialog extends android.support.v7.app.AlertDialog implements AdapterView.OnItemClickListener {

	private final SheetMenuActions.Callback callback;

	public SheetRemoveDialog(Context context, org.apache.poi.hssf.usermodel.ax workbook, SheetMenuActions.Callback callback) {
		super(context);
		this.callback = callback;
		int count = workbook.j();
		String[] names = new String[count];
		for (int i = 0; i < count; i++) {
			names[i] = workbook.c(i);
		}
		ListView list = new ListView(context);
		list.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, names));
		list.setOnItemClickListener(this);
		setView(list);
		setTitle(R.string.excel_delete_sheet_title);
		setButton(BUTTON_NEGATIVE, context.getString(R.string.cancel), (OnClickListener) null);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		dismiss();
		if (callback != null) {
			callback.onSheetSelected(position);
		}
	}
}
