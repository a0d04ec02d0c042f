package com.dalnevia.office.excel.ui;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.dalnevia.office.excel.R;

/**
 * "Change sheet": the workbook's sheets by name. A tap closes the list and hands the position (the
 * sheet's index) to the click listener or to the Listener.
 */
public class SheetPickerDialog extends android.support.v7.app.AlertDialog implements AdapterView.OnItemClickListener {

	/** Gets the index of the picked sheet. */
	public interface Listener {
		void onItemSelected(int sheetIndex);
	}

	private AdapterView.OnItemClickListener clickListener;
	private Listener listener;

	public SheetPickerDialog(Context context, org.apache.poi.hssf.usermodel.HSSFWorkbook workbook, AdapterView.OnItemClickListener clickListener) {
		super(context);
		this.clickListener = clickListener;
		int count = workbook.j();
		String[] names = new String[count];
		for (int i = 0; i < count; i++) {
			names[i] = workbook.c(i);
		}
		ListView list = new ListView(context);
		list.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, names));
		list.setOnItemClickListener(this);
		setView(list);
		setTitle(R.string.excel_change_sheet_title);
		setButton(BUTTON_NEGATIVE, context.getString(R.string.cancel), (OnClickListener) null);
	}

	public SheetPickerDialog(Context context, org.apache.poi.hssf.usermodel.HSSFWorkbook workbook, Listener listener) {
		this(context, workbook, (AdapterView.OnItemClickListener) null);
		this.listener = listener;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		dismiss();
		if (clickListener != null) {
			clickListener.onItemClick(parent, view, position, id);
		}
		if (listener != null) {
			listener.onItemSelected(position);
		}
	}
}
