/*
 * Builds an alert dialog from the title and message resources and lets subclasses add buttons.
 * However the dialog closes, its dismiss listener calls notifyListener(false). That call reports
 * to the queue at most once, because it clears the listener first.
 */
package com.dalnevia.libfilemng;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

/**
 * A queued dialog that shows a title and a message (string resources) with an OK button; closing
 * it lets the queue go on.
 */
public abstract class AlertLaunchDialog extends BaseLaunchDialog {
    private AlertDialog dialog;
    private final int titleRes;
    private final int messageRes;

    protected AlertLaunchDialog(int titleRes, int messageRes) {
        this.titleRes = titleRes;
        this.messageRes = messageRes;
    }

    protected CharSequence getTitle(Activity activity) {
        return activity.getString(titleRes);
    }

    protected CharSequence getMessage(Activity activity) {
        return activity.getString(messageRes);
    }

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
        // A null listener still closes the dialog on OK, and the dismiss listener then ends the
        // step.
        builder.setPositiveButton(android.R.string.ok, null);
        addButtons(builder, activity);
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                notifyListener(false);
            }
        });
        dialog = builder.create();
        dialog.show();
    }

    @Override
    public void dismiss() {
        // A showing dialog reports through its dismiss listener; one never shown or already closed
        // ends the step here.
        if (dialog != null && dialog.isShowing())
            dialog.dismiss();
        else
            notifyListener(false);
    }
}
