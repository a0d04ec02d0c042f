package com.dalnevia.office.excel.ui;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.dalnevia.office.excel.R;

/**
 * "Charts": the charts of a sheet by name (a chart without a name by its 1-based position, as
 * "Chart 2"). A tap closes the list and hands the chart's index to the listener, which shows it.
 */
public class ChartTypeDialog extends android.support.v7.app.AlertDialog implements AdapterView.OnItemClickListener {

	private final IndexPicker.Listener listener;

	public ChartTypeDialog(Context context, org.apache.poi.hssf.usermodel.HSSFSheet sheet, IndexPicker.Listener listener) {
		super(context);
		this.listener = listener;
		int count = sheet.p();
		String[] names = new String[count];
		for (int i = 0; i < count; i++) {
			String name = sheet.a(i);
			names[i] = name == null || name.length() == 0 ? "Chart " + (i + 1) : name;
		}
		ListView list = new ListView(context);
		list.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, names));
		list.setOnItemClickListener(this);
		setView(list);
		setTitle(R.string.excel_charts_title);
		setButton(BUTTON_NEGATIVE, context.getString(R.string.cancel), (OnClickListener) null);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		dismiss();
		if (listener != null) {
			listener.onItemPicked(position);
		}
	}
}
