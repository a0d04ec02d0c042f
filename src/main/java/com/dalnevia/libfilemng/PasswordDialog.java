/*
 * Builds and shows a password alert whose listener hears one answer. It gets the typed text on OK,
 * or null when the alert closes any other way, such as cancel, back or a touch outside. A
 * one-element flag shared by the button and dismiss callbacks keeps the null from following an OK.
 */
package com.dalnevia.libfilemng;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;

/**
 * Asks for a password: OK hands the text to the listener, cancel hands null.
 */
public final class PasswordDialog
{
    public interface Listener
    {
        /** The password typed; null when the user cancelled. */
        void onPasswordEntered(String password);
    }

    private PasswordDialog()
    {
    }

    /**
     * A non-null password prefills the field. The shown dialog is returned so the caller can close
     * it.
     */
    public static AlertDialog show(Activity activity, final Listener listener, String password, String title, String message)
    {
        View view = activity.getLayoutInflater().inflate(com.dalnevia.office.officeCommon.R.layout.dialog_password, null);
        final EditText field = (EditText) view.findViewById(com.dalnevia.office.officeCommon.R.id.password);
        field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        if (password != null)
            field.setText(password);
        // An array so the anonymous callbacks can write to it. OK sets it before the dismissal
        // that follows the click.
        final boolean[] answered = new boolean[1];
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setView(view)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface d, int which)
                    {
                        answered[0] = true;
                        listener.onPasswordEntered(field.getText().toString());
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .setOnDismissListener(new DialogInterface.OnDismissListener()
                {
                    @Override
                    public void onDismiss(DialogInterface d)
                    {
                        // Null goes out only when OK was not pressed. Setting the flag also keeps
                        // any further dismiss from calling the listener again.
                        if (!answered[0])
                        {
                            answered[0] = true;
                            listener.onPasswordEntered(null);
                        }
                    }
                })
                .create();
        dialog.show();
        field.requestFocus();
        return dialog;
    }
}
