package com.dalnevia.libfilemng;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

/**
 * A queued dialog that shows a title and a message with an OK button; closing it lets the queue
 * go on.
 */
public abstract class AlertLaunchDialog implements LaunchDialog {
    private DialogListener listener;
    private AlertDialog dialog;

    protected abstract CharSequence getTitle(Activity activity);

    protected abstract CharSequence getMessage(Activity activity);

    /**
     * Adds buttons besides OK; the default adds none.
     */
    protected void addButtons(AlertDialog.Builder builder, Activity activity) {
    }

    @Override
    public void show(Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(getTitle(activity));
        builder.setMessage(getMessage(activity));
        builder.setPositiveButton(android.R.string.ok, null);
        addButtons(builder, activity);
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                notifyDismissed();
            }
        });
        dialog = builder.create();
        dialog.show();
    }

    protected final void notifyDismissed() {
        DialogListener l = listener;
        listener = null;
        if (l != null)
            l.onDialogDismissed(this, false);
    }

    @Override
    public void setListener(DialogListener listener) {
        this.listener = listener;
    }

    @Override
    public void dismiss() {
        if (dialog != null && dialog.isShowing())
            dialog.dismiss();
        else
            notifyDismissed();
    }
}
