package com.dalnevia.office.excel;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * The freeze choices of the sheet (menu "Freeze panes" while nothing is frozen): the top row, the
 * first column, or the panes above and left of the selection. The viewer's answer to them is an
 * ActionController.Callback: onCopy freezes the top row, onCut the first column, onPaste the panes
 * at the selection.
 */
public class FreezeDialog implements DialogInterface.OnClickListener {

    public final AlertDialog dialog;
    private final ActionController.Callback callback;

    public FreezeDialog(Activity activity, ActionController.Callback callback) {
        this.callback = callback;
        String[] items = {activity.getString(R.string.excel_freeze_top_row),
                activity.getString(R.string.excel_freeze_first_column),
                activity.getString(R.string.excel_freeze_menu)};
        dialog = new AlertDialog.Builder(activity).setTitle(R.string.excel_freeze)
                .setItems(items, this).setNegativeButton(R.string.cancel, null).create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == 0) {
            callback.onCopy();
        } else if (which == 1) {
            callback.onCut();
        } else if (which == 2) {
            callback.onPaste();
        }
    }
}
