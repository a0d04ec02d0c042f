/*
 * Lets the user rename a signature profile. The dialog loads the current name from the profiles
 * database, and OK hands the typed text to StoreTask. StoreTask reloads the profile in the
 * background, sets the name and passes the profile to store. Subclasses change only store, so the
 * copy fragment adds a new profile with that name instead of overwriting the old one. The profile
 * id travels in the fragment arguments written by withProfile.
 */
package com.fenlerel.pdf.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import com.fenlerel.pdf.R;
import com.fenlerel.pdf.persistence.PDFPersistenceExceptions;
import com.fenlerel.pdf.persistence.PDFPersistenceMgr;
import com.fenlerel.pdf.persistence.SignatureProfile;

/**
 * Asks for a new name of a signature profile and gives it that name.
 */
public class SignatureProfileRenameFragment extends DialogFragment
{
    public static SignatureProfileRenameFragment newInstance(long profileId)
    {
        return withProfile(new SignatureProfileRenameFragment(), profileId);
    }

    /**
     * The rename, copy and delete dialogs all use this, so all three read the id from the same
     * key. It returns the fragment it is given, so newInstance can return it directly.
     */
    static <T extends DialogFragment> T withProfile(T fragment, long profileId)
    {
        Bundle args = new Bundle();
        args.putLong("SIG_PROFILE_ID", profileId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        final long profileId = getArguments().getLong("SIG_PROFILE_ID");
        final Context context = getActivity().getApplicationContext();
        final EditText name = new EditText(getActivity());
        name.setSingleLine(true);
        try
        {
            // Read on the calling thread before the dialog exists. If the read fails, the error is
            // shown and the field starts empty.
            name.setText(new PDFPersistenceMgr(context).getSignatureProfile(profileId).name);
        }
        catch (PDFPersistenceExceptions.GeneralDBException e)
        {
            Utils.showError(getActivity(), e);
        }
        return new AlertDialog.Builder(getActivity()).setTitle(R.string.pdf_text_sig_profile_name).setView(name)
                .setNegativeButton(R.string.pdf_btn_cancel, null)
                .setPositiveButton(R.string.pdf_btn_ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // The text is read when OK is pressed and stored as typed; no check is
                        // made here, even for an empty name.
                        BackgroundTasks.execute(new StoreTask(context, profileId, name.getText().toString()));
                    }
                }).create();
    }

    /** Stores the named profile; the copy fragment adds a new one instead. */
    void store(PDFPersistenceMgr mgr, long profileId, SignatureProfile profile) throws Exception
    {
        mgr.setSignatureProfile(profileId, profile);
    }

    /**
     * Not static, so the task calls store on the fragment that made it, and reaches that
     * fragment's override.
     */
    final class StoreTask extends BackgroundTasks.BackgroundTask
    {
        final Context context;
        final long profileId;
        final String name;

        StoreTask(Context context, long profileId, String name)
        {
            this.context = context;
            this.profileId = profileId;
            this.name = name;
        }

        @Override
        public void doInBackground() throws Exception
        {
            PDFPersistenceMgr mgr = new PDFPersistenceMgr(context);
            // The profile is fetched again rather than reused from the dialog, and only its name
            // is replaced.
            SignatureProfile profile = mgr.getSignatureProfile(profileId);
            profile.name = name;
            store(mgr, profileId, profile);
        }

        @Override
        public void onRequestFinished(Throwable error)
        {
            // Errors go through Utils.showError, which gives DuplicateSignatureProfile its own
            // message.
            if (error != null)
                Utils.showError(context, error);
            else
                SignatureProfilesListFragment.refreshAll();
        }
    }
}
