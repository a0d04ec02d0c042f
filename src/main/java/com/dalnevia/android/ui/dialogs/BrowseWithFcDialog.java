/*
 * A dialog fragment that shows a failure message and, on OK, starts the Intent stored under
 * "BrowseWithFcDialogIntent" for a result with the code under "BrowseWithFcDialogRequestCode";
 * Cancel only closes it.
 */
package com.dalnevia.android.ui.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;

/**
 * Shown when the file manager app could not be started: offers the built-in browser instead. The
 * arguments hold the request ("BrowseWithFcDialogIntent", "BrowseWithFcDialogRequestCode").
 */
public class BrowseWithFcDialog extends DialogFragment {

    public void show(AppCompatActivity activity) {
        show(activity.getSupportFragmentManager(), "BrowseWithFcDialog");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Without arguments both values fall back, to a null intent and code 0, so OK then starts
        // nothing.
        final Intent intent = getArguments() != null ? (Intent) getArguments().getParcelable("BrowseWithFcDialogIntent") : null;
        final int requestCode = getArguments() != null ? getArguments().getInt("BrowseWithFcDialogRequestCode") : 0;
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(com.dalnevia.office.officeCommon.R.string.browse_with_fc_failed);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The activity may be gone by the time the click arrives. The host activity starts
                // the request, so the result goes to the activity, not to this fragment.
                if (intent != null && getActivity() != null)
                    getActivity().startActivityForResult(intent, requestCode);
            }
        });
        builder.setNegativeButton(android.R.string.cancel, null);
        return builder.create();
    }
}
