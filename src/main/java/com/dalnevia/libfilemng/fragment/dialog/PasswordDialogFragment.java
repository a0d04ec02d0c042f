/*
 * Prompts for the password of a protected file, passes the typed text to a PasswordCallback found
 * through findListener, then dismisses. OK or the Enter key submits; cancel sends nothing. The key
 * listener is attached in onStart and removed in onStop, and both rely on dialogView from
 * onCreateDialog.
 */
package com.dalnevia.libfilemng.fragment.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import com.dalnevia.libfilemng.R;

/**
 * Password prompt.
 */
public class PasswordDialogFragment extends TransactionDialogFragment
                                    implements View.OnKeyListener {

    /**
     * Set in onCreateDialog; getPasswordField needs it, so onStart and onStop depend on the dialog
     * having been created first.
     */
    private View dialogView = null;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        LayoutInflater inflater = getActivity().getLayoutInflater();
        dialogView = inflater.inflate(R.layout.dialog_password, null);

        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                // Cancel does not reach the callback.
                if (which == Dialog.BUTTON_POSITIVE) {
                    submitPassword();
                }

            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(dialogView);
        builder.setTitle(getActivity().getString(R.string.open_protected_file_dialog_title));
        builder.setPositiveButton(getActivity().getString(R.string.ok), onClickListener);
        builder.setNegativeButton(getActivity().getString(R.string.cancel), onClickListener);

        AlertDialog dialog = builder.create();
        // Shows the keyboard when the dialog opens and pans the window rather than resizing it.
        dialog.getWindow().setSoftInputMode(
                            WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
                            | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        EditText editText = getPasswordField();
        editText.requestFocus();
        editText.setOnKeyListener(this);
    }

    @Override
    public void onStop() {
        getPasswordField().setOnKeyListener(null);
        super.onStop();
    }

    private EditText getPasswordField() {
        return (EditText) dialogView.findViewById(R.id.password);
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {

        boolean handled = false;
        // Enter is consumed on both key down and key up but submits only on up, so one press
        // submits once.
        if (KeyEvent.KEYCODE_ENTER == keyCode) {
            handled = true;
            if (KeyEvent.ACTION_UP == event.getAction()) {
                submitPassword();
            }
        }

        return handled;
    }

    public interface PasswordCallback {
        void onPasswordEntered(String password);
    }

    /**
     * The text is passed unchanged, spaces included, even when empty.
     */
    private void submitPassword() {
        findListener(PasswordCallback.class, false)
                                .onPasswordEntered(getPasswordField().getText().toString());
        dismiss();
    }


}
