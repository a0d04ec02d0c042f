package com.dalnevia.office.excel.ui;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.dalnevia.office.excel.ExcelViewer;
import com.dalnevia.office.excel.R;

/**
 * Defines a name (Define name), or edits one of the name manager: the name, its scope (the workbook
 * or one sheet: 0, or the sheet's index + 1) and what it refers to. OK refuses an empty name or
 * definition and a name the scope already holds, then hands it to the name listener.
 */
public class DefineNameDialog extends android.support.v7.app.AlertDialog implements View.OnClickListener {

	private final org.apache.poi.hssf.usermodel.HSSFWorkbook workbook;
	private final NameManagerDialog.Listener listener;
	/** The name edited (null: a new one) and its scope. */
	private final String oldName;
	private final int oldScope;
	private final EditText nameField;
	private final Spinner scopeSpinner;
	private final EditText definitionField;

	/** A new name referring to the definition (the selection's range text). */
	public DefineNameDialog(ExcelViewer viewer, org.apache.poi.hssf.usermodel.HSSFWorkbook workbook,
			NameManagerDialog.Listener listener, String definition) {
		this(viewer.activity, workbook, listener, null, 0, definition);
	}

	/** Edits the name of the scope (oldName null: defines a new one). */
	DefineNameDialog(Context context, org.apache.poi.hssf.usermodel.HSSFWorkbook workbook, NameManagerDialog.Listener listener,
			String oldName, int scope, String definition) {
		super(context);
		this.workbook = workbook;
		this.listener = listener;
		this.oldName = oldName;
		this.oldScope = scope;
		float density = context.getResources().getDisplayMetrics().density;
		int pad = (int) (16 * density);
		LinearLayout content = new LinearLayout(context);
		content.setOrientation(LinearLayout.VERTICAL);
		content.setPadding(pad, pad / 2, pad, 0);
		nameField = addField(content, R.string.excel_define_name_label, oldName);
		TextView caption = new TextView(context);
		caption.setText(R.string.excel_define_name_scope);
		content.addView(caption);
		int sheets = workbook.j();
		String[] scopes = new String[sheets + 1];
		scopes[0] = context.getString(R.string.excel_define_name_workbook);
		for (int i = 0; i < sheets; i++) {
			scopes[i + 1] = workbook.c(i);
		}
		scopeSpinner = new Spinner(context);
		ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, scopes);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		scopeSpinner.setAdapter(adapter);
		scopeSpinner.setSelection(scope >= 0 && scope <= sheets ? scope : 0);
		content.addView(scopeSpinner);
		definitionField = addField(content, R.string.excel_define_name_refers, definition);
		setView(content);
		setTitle(oldName == null ? R.string.excel_define_name_title : R.string.excel_edit_name_title);
		setButton(BUTTON_POSITIVE, context.getString(R.string.ok), (OnClickListener) null);
		setButton(BUTTON_NEGATIVE, context.getString(R.string.cancel), (OnClickListener) null);
	}

	private static EditText addField(LinearLayout parent, int label, String text) {
		Context context = parent.getContext();
		TextView caption = new TextView(context);
		caption.setText(label);
		parent.addView(caption);
		EditText field = new EditText(context);
		field.setSingleLine(true);
		if (text != null) {
			field.setText(text);
		}
		parent.addView(field);
		return field;
	}

	@Override
	protected void onStart() {
		super.onStart();
		// OK checks the fields first: it dismisses only when they are right
		getButton(BUTTON_POSITIVE).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		String name = nameField.getText().toString().trim();
		String definition = definitionField.getText().toString().trim();
		int scope = scopeSpinner.getSelectedItemPosition();
		if (TextUtils.isEmpty(name) || TextUtils.isEmpty(definition)) {
			Toast.makeText(getContext(), R.string.excel_define_name_empty, Toast.LENGTH_LONG).show();
			return;
		}
		boolean same = oldName != null && oldName.equalsIgnoreCase(name) && oldScope == scope;
		if (!same && workbook.b(name, scope)) {
			Toast.makeText(getContext(), R.string.excel_name_exists, Toast.LENGTH_LONG).show();
			return;
		}
		dismiss();
		if (oldName == null) {
			listener.addName(name, scope, definition);
		} else if (oldScope != scope) {
			// the command edits a name within its scope: another scope is a move
			listener.removeName(oldName, oldScope);
			listener.addName(name, scope, definition);
		} else {
			listener.editName(oldName, scope, name, definition);
		}
	}
}
