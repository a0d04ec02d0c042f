package com.dalnevia.office.exceptions;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.text.Html;

import com.dalnevia.office.util.DialogUtils;

/**
 * Error messages shown in a dialog instead of a toast.
 */
public final class ErrorDialogs {
    private ErrorDialogs() {
    }

    /**
     * Shows message (it may hold HTML markup) with an OK button; onDismiss, when given, hears when
     * the dialog closes. Nothing is shown without an activity.
     */
    public static void showMessage(Activity activity, String message, DialogInterface.OnDismissListener onDismiss) {
        if (activity == null || message == null)
            return;
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setMessage(Html.fromHtml(message))
                .setPositiveButton(android.R.string.ok, null)
                .create();
        if (onDismiss != null)
            dialog.setOnDismissListener(onDismiss);
        DialogUtils.showDialog(dialog);
    }
}
