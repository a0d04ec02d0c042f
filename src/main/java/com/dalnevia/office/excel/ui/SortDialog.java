/*
 * The constructor builds the column spinner, order radio group and header checkbox, and presets
 * them from the caller's options and filter column. On OK, onClick writes the choices back into
 * that same options object and passes it with the range to viewer.sortRange. The options object is
 * modified in place, never copied.
 */
package com.dalnevia.office.excel.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;

import com.dalnevia.office.excel.ExcelViewer;
import com.dalnevia.office.excel.R;
import com.dalnevia.office.excel.sort.SortHelper;
import com.dalnevia.office.excel.tableView.TableView;

/**
 * Asks how to sort a range: by which column, ascending or descending, and whether the range's
 * first row is a heading (it then stays on top and names the columns). OK sorts.
 */
public class SortDialog extends AlertDialog implements DialogInterface.OnClickListener {

	private final ExcelViewer viewer;
	private final org.apache.poi.hssf.b.CellRangeAddress range;
	private final SortHelper.SortOptions options;
	private Spinner columns;
	private RadioButton descending;
	private CheckBox header;

	public SortDialog(ExcelViewer viewer, Context context, org.apache.poi.hssf.b.CellRangeAddress range, TableView tableView,
			SortHelper.SortOptions options, boolean rangeAugmented, int filterColumn) {
		super(context);
		this.viewer = viewer;
		this.range = range;
		this.options = options;
		// This is written into the caller's options at once, so hasHeader stays true after a
		// cancel whenever rangeAugmented was set.
		options.hasHeader = options.hasHeader || rangeAugmented;
		setTitle(R.string.excel_sort_title);
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
		layout.setPadding(padding, padding, padding, 0);
		columns = new Spinner(context);
		columns.setId(R.id.excel_sort_column);
		layout.addView(columns);
		RadioGroup order = new RadioGroup(context);
		RadioButton ascending = new RadioButton(context);
		ascending.setId(R.id.excel_sort_ascending);
		ascending.setText(R.string.excel_sort_ascending);
		descending = new RadioButton(context);
		descending.setId(R.id.excel_sort_descending);
		descending.setText(R.string.excel_sort_descending);
		order.addView(ascending);
		order.addView(descending);
		// The preset order comes from the first existing key. With no keys, ascending is checked.
		boolean descendingFirst = !options.keys.isEmpty() && options.keys.get(0).descending;
		order.check(descendingFirst ? descending.getId() : ascending.getId());
		layout.addView(order);
		header = new CheckBox(context);
		header.setId(R.id.excel_sort_header);
		header.setText(R.string.excel_sort_has_header);
		header.setChecked(options.hasHeader);
		layout.addView(header);
		setView(layout);
		setButton(BUTTON_POSITIVE, context.getString(android.R.string.ok), this);
		setButton(BUTTON_NEGATIVE, context.getString(android.R.string.cancel), this);
		// There is one entry per column from range.b to range.d inclusive. With b = 2 and d = 4
		// there are three entries, and entry c - b labels column c.
		String[] names = new String[range.d - range.b + 1];
		for (int c = range.b; c <= range.d; c++) {
			names[c - range.b] = context.getString(R.string.excel_sort_column, org.apache.poi.hssf.b.CellRangeAddressBase.columnName(c));
		}
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, names);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		columns.setAdapter(adapter);
		// A filter column inside the range wins. Otherwise the first key's column is clamped into
		// the list, and with no keys the first column is chosen. With b = 2, d = 4, filterColumn
		// -1 and a key at 7: 7 - 2 = 5 is clamped to 2, the last entry.
		int selected = filterColumn >= range.b && filterColumn <= range.d ? filterColumn - range.b
				: (!options.keys.isEmpty() ? Math.max(0, Math.min(names.length - 1, options.keys.get(0).index - range.b)) : 0);
		columns.setSelection(selected);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Cancel returns here, leaving the keys as they were.
		if (which != BUTTON_POSITIVE) {
			return;
		}
		// The spinner reports -1 when nothing is selected; max turns that into the range's first
		// column.
		int column = range.b + Math.max(0, columns.getSelectedItemPosition());
		// The keys are replaced by a single key, so any further sort keys are dropped.
		options.keys.clear();
		options.keys.add(new SortHelper.SortKey(column, descending.isChecked()));
		options.hasHeader = header.isChecked();
		viewer.sortRange(options, range, column);
	}
}
