/*
 * Builds a ProgressDialog with a title and an indeterminate horizontal bar. create only configures
 * it, while show also displays it; the instance exposes the dialog and shows or dismisses it.
 */
package com.fenlerel.pdf.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * A progress dialog with a title and a cancel that the user may press (back or outside) to stop
 * the work it shows.
 */
public final class ProgressDialogHelper
{
    private final ProgressDialog dialog;

    private ProgressDialogHelper(ProgressDialog dialog)
    {
        this.dialog = dialog;
    }

    public static ProgressDialogHelper create(Context context, int titleId, DialogInterface.OnCancelListener onCancel)
    {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setTitle(titleId);
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dialog.setIndeterminate(true);
        // Only a dialog given a cancel listener can be cancelled with back; touches outside never
        // cancel it.
        dialog.setCancelable(onCancel != null);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnCancelListener(onCancel);
        return new ProgressDialogHelper(dialog);
    }

    public static ProgressDialogHelper show(Context context, int titleId, DialogInterface.OnCancelListener onCancel)
    {
        ProgressDialogHelper helper = create(context, titleId, onCancel);
        helper.show();
        return helper;
    }

    public ProgressDialog getDialog()
    {
        return dialog;
    }

    public void show()
    {
        dialog.show();
    }

    public void dismiss()
    {
        // Dismissing only a showing dialog makes repeated calls harmless.
        if (dialog.isShowing())
            dialog.dismiss();
    }
}
