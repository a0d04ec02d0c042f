/*
 * Shows a confirmation dialog for one signature profile, whose id comes from the fragment
 * arguments. On OK the profile is deleted in a background task. When that task reports back,
 * either the error is shown or every profiles list is refreshed. Cancel only closes the dialog.
 */
package com.fenlerel.pdf.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.fenlerel.pdf.R;
import com.fenlerel.pdf.persistence.PDFPersistenceMgr;

/**
 * Asks whether a signature profile is to be deleted, and deletes it.
 */
public class SignatureProfileDeleteFragment extends DialogFragment
{
    public static SignatureProfileDeleteFragment newInstance(long profileId)
    {
        // Uses the rename fragment's helper, so the id sits under the same "SIG_PROFILE_ID" key
        // that onCreateDialog reads.
        return SignatureProfileRenameFragment.withProfile(new SignatureProfileDeleteFragment(), profileId);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        final long profileId = getArguments().getLong("SIG_PROFILE_ID");
        // The application context outlives this dialog, so the finish callback can still use it
        // after the dialog is gone. Utils.showError finds no activity behind it and shows a toast.
        final Context context = getActivity().getApplicationContext();
        return new AlertDialog.Builder(getActivity()).setMessage(R.string.pdf_msg_sig_profile_delete)
                .setNegativeButton(R.string.pdf_btn_cancel, null)
                .setPositiveButton(R.string.pdf_btn_ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        BackgroundTasks.execute(new BackgroundTasks.BackgroundTask()
                        {
                            @Override
                            public void doInBackground() throws Exception
                            {
                                PDFPersistenceMgr.deleteSignatureProfile(profileId);
                            }

                            @Override
                            public void onRequestFinished(Throwable error)
                            {
                                // A null error means the deletion went through.
                                if (error != null)
                                    Utils.showError(context, error);
                                else
                                    SignatureProfilesListFragment.refreshAll();
                            }
                        });
                    }
                }).create();
    }
}
