package com.dalnevia.office.excel.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.CheckBox;

import com.dalnevia.office.excel.R;

/**
 * "Lock cells": one check box, checked when the selection holds locked cells. OK hands the box's
 * state to the listener, which locks or unlocks the selected cells (locking acts once the sheet is
 * protected).
 */
public class LockCellsDialog extends android.support.v7.app.AlertDialog implements DialogInterface.OnClickListener {

	/** Gets the lock state chosen for the selection. */
	public interface Listener {
		void onLockChanged(boolean lock);
	}

	private final Listener listener;
	protected final CheckBox lockBox;

	public LockCellsDialog(Context context, Listener listener, boolean lock) {
		super(context);
		this.listener = listener;
		lockBox = new CheckBox(context);
		lockBox.setText(R.string.excel_lock_cells_locked);
		lockBox.setChecked(lock);
		setView(lockBox);
		setTitle(R.string.excel_lock_cells_title);
		setButton(BUTTON_POSITIVE, context.getString(R.string.ok), this);
		setButton(BUTTON_NEGATIVE, context.getString(R.string.cancel), this);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (which == BUTTON_POSITIVE && listener != null) {
			listener.onLockChanged(lockBox.isChecked());
		}
	}
}
