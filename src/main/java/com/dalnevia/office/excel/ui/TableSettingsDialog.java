package com.dalnevia.office.excel.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.dalnevia.office.excel.R;
import com.dalnevia.office.excel.styles.TableStyles;

import java.util.ArrayList;

/**
 * The new table's settings, after TableCreateDialog: its name (a free "TableN" to start with), its
 * style (the built-in table styles) and the header row, total row, banded rows and banded columns
 * options. OK hands them to the listener, which adds the table over the selection; a taken or empty
 * name keeps the dialog open.
 */
public class TableSettingsDialog extends android.support.v7.app.AlertDialog implements DialogInterface.OnShowListener {

	/** The table operations (the viewer hands them to the table view). */
	public interface Listener {
		/** dataHasHeaders: the selection's first row is the header (else a header row goes above it). */
		void addTable(boolean dataHasHeaders, String name, String style, boolean headerRow, boolean totalRow,
				boolean bandedRows, boolean bandedColumns);

		void editTable(String name, String newName, String style, boolean headerRow, boolean totalRow,
				boolean bandedRows, boolean bandedColumns);

		void removeTable(String name);
	}

	/** The built-in table style families and their sizes. */
	static final String[] STYLE_FAMILIES = { "Light", "Medium", "Dark" };
	static final int[] STYLE_COUNTS = { 21, 28, 11 };

	private final Listener listener;
	private final org.apache.poi.hssf.usermodel.HSSFWorkbook workbook;
	private final boolean dataHasHeaders;
	private final EditText nameText;
	private final Spinner styleSpinner;
	private final CheckBox headerBox;
	private final CheckBox totalBox;
	private final CheckBox bandedRowsBox;
	private final CheckBox bandedColumnsBox;
	private final ArrayList<String> styles = new ArrayList<>();

	public TableSettingsDialog(Context context, Listener listener, org.apache.poi.hssf.usermodel.HSSFWorkbook workbook,
			boolean dataHasHeaders, boolean headersRequired) {
		super(context);
		this.listener = listener;
		this.workbook = workbook;
		this.dataHasHeaders = dataHasHeaders;
		for (int f = 0; f < STYLE_FAMILIES.length; f++) {
			for (int i = 1; i <= STYLE_COUNTS[f]; i++) {
				styles.add("TableStyle" + STYLE_FAMILIES[f] + i);
			}
		}
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		TextView nameLabel = new TextView(context);
		nameLabel.setText(R.string.excel_table_name);
		layout.addView(nameLabel);
		nameText = new EditText(context);
		nameText.setSingleLine(true);
		nameText.setText(freeName());
		layout.addView(nameText);
		TextView styleLabel = new TextView(context);
		styleLabel.setText(R.string.excel_table_style);
		layout.addView(styleLabel);
		styleSpinner = new Spinner(context);
		styleSpinner.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, styles));
		styleSpinner.setSelection(Math.max(0, styles.indexOf(TableStyles.DEFAULT)));
		layout.addView(styleSpinner);
		headerBox = addBox(layout, R.string.excel_table_header_row, dataHasHeaders || headersRequired);
		totalBox = addBox(layout, R.string.excel_table_total_row, false);
		bandedRowsBox = addBox(layout, R.string.excel_table_banded_rows, true);
		bandedColumnsBox = addBox(layout, R.string.excel_table_banded_columns, false);
		setView(layout);
		setTitle(R.string.excel_table_settings_title);
		setButton(BUTTON_POSITIVE, context.getString(R.string.ok), (OnClickListener) null);
		setButton(BUTTON_NEGATIVE, context.getString(R.string.cancel), (OnClickListener) null);
		setOnShowListener(this);
	}

	private static CheckBox addBox(LinearLayout layout, int text, boolean checked) {
		CheckBox box = new CheckBox(layout.getContext());
		box.setText(text);
		box.setChecked(checked);
		layout.addView(box);
		return box;
	}

	/** "Table1", "Table2", ...: the first one no table of the workbook has. */
	private String freeName() {
		String prefix = getContext().getString(R.string.excel_table_name_prefix);
		for (int n = 1;; n++) {
			if (!isTaken(prefix + n)) {
				return prefix + n;
			}
		}
	}

	private boolean isTaken(String name) {
		return workbook != null && workbook.G != null && workbook.G.a(name) != null;
	}

	@Override
	public void onShow(DialogInterface dialog) {
		getButton(BUTTON_POSITIVE).setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(android.view.View view) {
				String name = nameText.getText().toString().trim();
				if (name.isEmpty() || isTaken(name)) {
					nameText.setError(getContext().getString(R.string.excel_table_name_taken));
					return;
				}
				if (listener != null) {
					listener.addTable(dataHasHeaders, name, styles.get(styleSpinner.getSelectedItemPosition()),
							headerBox.isChecked(), totalBox.isChecked(), bandedRowsBox.isChecked(),
							bandedColumnsBox.isChecked());
				}
				dismiss();
			}
		});
	}
}
