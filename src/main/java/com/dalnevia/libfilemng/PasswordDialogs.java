/*
 * Shows a password prompt that back cannot close and runs a callback once it is dismissed,
 * whichever button was pressed; the callback gets no text.
 */
package com.dalnevia.libfilemng;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.widget.EditText;

import com.dalnevia.office.util.DialogUtils;

/**
 * Password prompts.
 */
public final class PasswordDialogs {

    private PasswordDialogs() {
    }

    /**
     * Asks for a password with the prompt; whatever the answer, then runs onDone.
     */
    public static void show(Activity activity, final Runnable onDone, String prompt) {
        // With no live activity there is nothing to show, so onDone runs at once instead.
        if (activity == null || activity.isFinishing()) {
            onDone.run();
            return;
        }
        final EditText input = new EditText(activity);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setMessage(prompt)
                .setView(input)
                .setCancelable(false)
                .setPositiveButton(R.string.ok, null)
                .setNegativeButton(R.string.cancel, null)
                .create();
        // Both buttons have null listeners and simply close the dialog, so either one leads here
        // and to onDone.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                onDone.run();
            }
        });
        DialogUtils.show(dialog);
    }
}
