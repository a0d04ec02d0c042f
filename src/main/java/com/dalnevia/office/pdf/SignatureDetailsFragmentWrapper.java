package com.dalnevia.office.pdf;

import android.app.Dialog;
import android.os.Bundle;

import com.fenlerel.pdf.ui.SignatureDetailsFragment;

/**
 * The signature details dialog as the viewer shows it: a full screen dialog on small screens.
 */
public final class SignatureDetailsFragmentWrapper extends SignatureDetailsFragment
{
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }
}
