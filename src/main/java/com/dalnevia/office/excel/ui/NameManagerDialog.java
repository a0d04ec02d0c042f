/*
 * Lists the workbook's defined names, leaving out null and built-in records, as rows of name,
 * definition and scope, and keeps the matching records in names so a row's position finds its
 * record. A tap closes the list and opens DefineNameDialog prefilled with that name. A long tap
 * asks for confirmation, then closes the list and calls the listener's removeName. The New button
 * opens DefineNameDialog empty at workbook scope. The same Listener is handed on to every
 * DefineNameDialog, so all edits reach it.
 */
package com.dalnevia.office.excel.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.dalnevia.office.excel.ExcelViewer;
import com.dalnevia.office.excel.R;

import org.apache.poi.hssf.record.NameRecord;

import java.util.ArrayList;

/**
 * The name manager: the workbook's defined names (built-in ones aside), each with its scope and what
 * it refers to. A tap edits the name (DefineNameDialog), a long tap offers to delete it, New defines
 * one. The changes go to the listener (the viewer hands them to the table's undoable commands).
 */
public class NameManagerDialog extends android.support.v7.app.AlertDialog
		implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

	/** Defined-name edits; scope 0 is the workbook, n the sheet of index n - 1. */
	public interface Listener {
		void addName(String name, int scope, String definition);

		void editName(String oldName, int scope, String name, String definition);

		void removeName(String name, int scope);
	}

	private final org.apache.poi.hssf.usermodel.HSSFWorkbook workbook;
	private final Listener listener;
	/**
	 * Parallel to the adapter's rows: entry i is the record behind row i, so click positions index
	 * it directly. Skipped records enter neither list.
	 */
	private final ArrayList<NameRecord> names = new ArrayList<>();

	public NameManagerDialog(ExcelViewer viewer, org.apache.poi.hssf.usermodel.HSSFWorkbook workbook, Listener listener) {
		super(viewer.activity);
		this.workbook = workbook;
		this.listener = listener;
		Context context = getContext();
		ArrayList<String> rows = new ArrayList<>();
		for (int i = 0; i < workbook.L(); i++) {
			NameRecord name = workbook.h(i);
			if (name == null || name.isBuiltIn()) {
				continue;
			}
			names.add(name);
			// Row text is the name, two spaces, the definition with its leading "=", two spaces,
			// then the scope name in parentheses.
			rows.add(name.getName() + "  " + definition(name) + "  (" + scopeName(name.field_6_sheetNumber) + ")");
		}
		ListView list = new ListView(context);
		list.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, rows));
		list.setOnItemClickListener(this);
		list.setOnItemLongClickListener(this);
		setView(list);
		setTitle(R.string.excel_name_manager);
		setButton(BUTTON_POSITIVE, context.getString(R.string.excel_define_name_new), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// New passes null as the old name, scope 0 (the workbook) and an empty definition
				// as the starting values.
				new DefineNameDialog(getContext(), NameManagerDialog.this.workbook, NameManagerDialog.this.listener,
						null, 0, "").show();
			}
		});
		// The cast picks the DialogInterface.OnClickListener overload; a null listener just closes
		// the dialog.
		setButton(BUTTON_NEGATIVE, context.getString(R.string.cancel), (OnClickListener) null);
	}

	private String definition(NameRecord name) {
		String text = org.apache.poi.hssf.a.FormulaConverter.a(workbook, name.l(), true);
		// Adds "=" only when the converted text lacks one, so "A1:B2" becomes "=A1:B2" and "=A1"
		// stays as it is.
		return text.startsWith("=") ? text : "=" + text;
	}

	private String scopeName(int scope) {
		// Scope 0 or below names the workbook; a scope of n asks workbook.c for n - 1, so scope 3
		// passes 2.
		return scope <= 0 ? getContext().getString(R.string.excel_define_name_workbook) : workbook.c(scope - 1);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		NameRecord name = names.get(position);
		// Closes the list first, then opens the editor with the record's name, scope and
		// definition as its starting values.
		dismiss();
		new DefineNameDialog(getContext(), workbook, listener, name.getName(), name.field_6_sheetNumber,
				definition(name)).show();
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		final NameRecord name = names.get(position);
		new android.support.v7.app.AlertDialog.Builder(getContext())
				.setMessage(getContext().getString(R.string.excel_delete_name_question, name.getName()))
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The list closes before the removal, because its rows and names no longer
						// match once the name is gone.
						NameManagerDialog.this.dismiss();
						listener.removeName(name.getName(), name.field_6_sheetNumber);
					}
				})
				.setNegativeButton(R.string.cancel, null)
				.show();
		// Returning true consumes the long tap, so the ordinary item click does not also fire.
		return true;
	}
}
