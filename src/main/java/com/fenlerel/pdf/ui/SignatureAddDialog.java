/*
 * Presents the signature form of SignatureAddFragment inside an AlertDialog with Add and Cancel
 * buttons, and keeps Add enabled only while the form validates. onCreateDialog builds the form
 * itself by calling onCreateView. Once the dialog exists, later onCreateView calls only restore
 * state and return null.
 */
package com.fenlerel.pdf.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.fenlerel.pdf.R;

public class SignatureAddDialog extends SignatureAddFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Once the dialog exists, the form has already been placed in it by onCreateDialog.
        // Returning null avoids creating a second view, and state is restored here instead.
        if (getDialog() != null) {
            onViewStateRestored(savedInstanceState);
            return null;
        } else {
            return super.onCreateView(inflater, container, savedInstanceState);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getTitle());
        // getDialog() is still null while onCreateDialog runs, so this call takes the super branch
        // and builds the form.
        builder.setView(onCreateView((LayoutInflater) builder.getContext().getSystemService("layout_inflater"), null, savedInstanceState));
        builder.setPositiveButton(R.string.pdf_btn_add, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                startSigning();
            }
        });
        builder.setNegativeButton(R.string.pdf_btn_cancel, null);
        Dialog dialog = builder.create();
        // Validation waits until the dialog is shown, since the positive button is not available
        // earlier.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                validate();
            }
        });
        return dialog;
    }

    @Override
    public final boolean validate() {
        AlertDialog dialog = (AlertDialog) getDialog();
        boolean valid = super.validate();
        // The button can be null before the dialog is shown; in that case only the validation
        // result is returned.
        Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        if (positiveButton != null) {
            positiveButton.setEnabled(valid);
        }

        return valid;
    }
}
