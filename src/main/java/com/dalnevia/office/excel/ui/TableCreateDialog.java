/*
 * Shows a dialog with a single checkbox, inflated from a layout, and reports the choice to a
 * ConfirmListener. The OK handler is attached to the button itself in onStart, so a click does not
 * close the dialog on its own. When headersRequired is set and the box is unchecked, a toast is
 * shown and the dialog stays open. Otherwise the listener receives the checkbox state and
 * headersRequired, and the dialog dismisses itself.
 */
package com.dalnevia.office.excel.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.Toast;

import com.dalnevia.office.excel.R;

public final class TableCreateDialog extends AlertDialog implements View.OnClickListener {

	public interface ConfirmListener {

		void onConfirm(boolean addTitleRow, boolean selectNoMatterWhat);
	}

	private ConfirmListener listener;

	private boolean headersRequired;

	public TableCreateDialog(Context context, ConfirmListener listener, boolean headersRequired) {
		super(context);
		this.listener = listener;
		this.headersRequired = headersRequired;
	}

	@Override
	protected final void onCreate(Bundle savedInstanceState) {

		Context context = getContext();

		setView(LayoutInflater.from(context).inflate(R.layout.excel_add_table_dialog, null));

		setTitle(R.string.excel_table_create_dlg_title);

		// Both buttons get a null DialogInterface listener; OK still needs this call to exist, and
		// onStart later replaces its click handling, while Cancel keeps the default dismiss.
		setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.ok), (DialogInterface.OnClickListener) null);
		setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.cancel), (DialogInterface.OnClickListener) null);

		try {
			// Hide the soft input keyboard on dialog start
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		} catch (Throwable ex) {
			// ignore
		}

		// AlertDialog builds its content in super.onCreate, so the view, title and buttons must be
		// set before this call.
		super.onCreate(savedInstanceState);
	}

	@Override
	protected final void onStart() {
		try {
			super.onStart();
			// getButton only returns a button after the dialog has been created; its View listener
			// replaces the auto-dismiss.
			getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(this);
		} catch (Throwable ex) {
			// ignore
		}
	}

	@Override
	protected final void onStop() {
		try {
			super.onStop();
			getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(null);
		} catch (Throwable ex) {
			// ignore
		}
	}

	@Override
	public final void onClick(View view) {
		try {
			// With no listener a click does nothing and the dialog stays open.
			if (listener != null) {
				CheckBox cb = (CheckBox) findViewById(R.id.has_headers);
				boolean addTitleRow = cb.isChecked();

				if (!addTitleRow && headersRequired) {
					Toast.makeText(getContext(), R.string.excel_table_shift_error, Toast.LENGTH_LONG).show();
					return;
				}

				// The second argument receives headersRequired unchanged.
				listener.onConfirm(addTitleRow, this.headersRequired);

				dismiss();
			}
		} catch (Throwable ex) {
			// ignore
		}
	}
}
