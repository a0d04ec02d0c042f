/*
 * Concrete invite dialog that supplies the artwork and invite strings and adds the bookkeeping
 * behind automatic showings. Creating the dialog stores the current time and clears the document
 * counter, and incrementDocumentCount raises that counter on a background task. shouldAutoShow
 * copies into RemoteConfig the counter, the days since the stored time, and the status and failure
 * count written by the base onDestroy. It then shows the dialog when a link exists and a remote
 * flag allows it, and a dialog shown that way finishes its host activity on dismiss.
 */
package com.dalnevia.office.fragment.invites;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.fenlerel.android.KitkatTaskRemovalActivity;
import com.fenlerel.config.RemoteConfig;
import com.fenlerel.tasks.BackgroundTask;
import com.dalnevia.libfilemng.fragment.dialog.BaseDialogFragment;
import com.dalnevia.office.DialogsFullScreenActivity;
import com.dalnevia.office.logging.AppLogger;
import com.dalnevia.office.monetization.PreferenceStore;
import com.dalnevia.office.officeCommon.R;
import com.dalnevia.office.analytics.Analytics;

public class InvitesFragment extends AbsInvitesFragment
{
    /** A new instance of this dialog fragment, ready to be shown. */
    public static InvitesFragment createFragmentInstance() {
        return new InvitesFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        PreferenceStore inviteFriendsDialogPrefStore = new PreferenceStore("inviteFriendsDialog");
        // The key stores a timestamp in milliseconds, which shouldAutoShow turns into elapsed
        // days, so each showing restarts both the day and document counts.
        inviteFriendsDialogPrefStore.putLong("inviteFriendsNumDaysAfter", System.currentTimeMillis());
        inviteFriendsDialogPrefStore.putInt("inviteFriendsNumDocumentsAfter", 0);
        AppLogger.log(Log.DEBUG,"InvitesFragment","inviteFriendsNumDaysAfter set to 0");
        AppLogger.log(Log.DEBUG,"InvitesFragment","inviteFriendsNumDocumentsAfter set to 0");
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // When started through showFinishingOnDismiss, dismissing also ends the host activity
        // unless it is already finishing. It first tries to remove the task and falls back to a
        // plain finish when that returns false.
        notifyDismissed(dialog);
        if (getArguments() != null)
            if (getArguments().getBoolean("finishLaunchingActivity"))
                if (getActivity() != null && !getActivity().isFinishing())
                    if (!KitkatTaskRemovalActivity.finishActivityAndRemoveTask(getActivity()))
                        getActivity().finish();
    }

    @Override
    protected String getDialogTag() {
        return "InvitesFragment";
    }

    /**
     * Marks the arguments so onDismiss finishes the launching activity; shouldAutoShow uses this
     * for automatic showings.
     */
    public static void showFinishingOnDismiss(AppCompatActivity appCompatActivity) {
        BaseDialogFragment fragment = new InvitesFragment();
        Bundle args = new Bundle();
        args.putBoolean("finishLaunchingActivity", true);
        fragment.setArguments(args);
        fragment.showFromActivity(appCompatActivity);
    }

    /**
     * Opens the dialog inside DialogsFullScreenActivity by passing an extra that names it; counted
     * as a manual opening.
     */
    public static void launchFullScreen(Context context) {
        Intent intent;
        intent = new Intent(context, DialogsFullScreenActivity.class);
        Analytics.createEvent("invite_friends_opened_manual").send();
        intent.putExtra("dialog_to_open", "invite_friends_dialog_fragment");
        context.startActivity(intent);
    }

    @Override
    protected final int getArtworkResId() {
        return R.drawable.artwork_chats;
    }

    @Override
    protected final int getMessageResId() {
        return R.string.friends_invite_message_text;
    }

    @Override
    protected final int getSubjectResId() {
        return R.string.friends_invite_email_subject;
    }

    @Override
    protected final int getBodyResId() {
        return R.string.friends_invite_email_body;
    }

    /**
     * Pushes local state to RemoteConfig before reading the show flag: document count, whole days
     * since the stored time, status (0 not shown yet, 1 sent, 2 not sent) and failure count. Shows
     * the dialog and returns true only when a link exists and inviteFriendsShowOnDocClose is true.
     */
    public static boolean shouldAutoShow(AppCompatActivity context) {
        int numDocs = 0;
        PreferenceStore inviteFriendsDialogPrefStore = new PreferenceStore("inviteFriendsDialog");
        numDocs = inviteFriendsDialogPrefStore.getInt("inviteFriendsNumDocumentsAfter", 0);
        AppLogger.log(Log.DEBUG, "InvitesFragment", "inviteFriendsNumDocumentsAfter: " + numDocs);
        RemoteConfig.putValue("inviteFriendsNumDocumentsAfter", numDocs);
        inviteFriendsDialogPrefStore = new PreferenceStore("inviteFriendsDialog");
        long inviteFriendsNumDaysLong = inviteFriendsDialogPrefStore.getLong("inviteFriendsNumDaysAfter", 0L);
        // A first call with no stored time seeds it with now, giving 0 days.
        if (inviteFriendsNumDaysLong == 0) {
            inviteFriendsNumDaysLong = System.currentTimeMillis();
            inviteFriendsDialogPrefStore.putLong("inviteFriendsNumDaysAfter", inviteFriendsNumDaysLong);
        }
        // Example: 30 hours elapsed is 108,000,000 / 86,400,000 = 1.25 days, rounded up to 2; the
        // divisor fits in an int.
        double daysAfterInstall = ((double)(System.currentTimeMillis() - inviteFriendsNumDaysLong)) / (1000*60*60*24);
        int intDaysAfterInstall = (int)Math.ceil(daysAfterInstall);
        AppLogger.log(Log.DEBUG, "AbsInvitesFragment", "inviteFriendsNumDaysAfter" + ": " + String.format("%.3f", daysAfterInstall));
        RemoteConfig.putValue("inviteFriendsNumDaysAfter", intDaysAfterInstall);

        int status = 0;
        int stat = new PreferenceStore("inviteFriendsDialog").getInt("inviteFriendsStatus", 0);
        // Every branch, including unknown values, passes the stored status through unchanged; only
        // the logging differs.
        switch (stat) {
            case 0: AppLogger.log(Log.DEBUG, "AbsInvitesFragment", "inviteFriendsStatus: 0 - Not displayed yet");
            status = stat;
                break;
            case 1: AppLogger.log(Log.DEBUG, "AbsInvitesFragment", "inviteFriendsStatus: 1 - Succes");
            status = stat;
                break;
            case 2: AppLogger.log(Log.DEBUG, "AbsInvitesFragment", "inviteFriendsStatus: 2 - Failure");
                status = stat;
                break;
            default:
                status = stat;
                break;
        }
        RemoteConfig.putValue("inviteFriendsStatus", status);
        int failures = 0;
        failures = new PreferenceStore("inviteFriendsDialog").getInt("inviteFriendsNumFailures", 0);
        AppLogger.log(Log.DEBUG, "AbsInvitesFragment", "inviteFriendsNumFailures: " + failures);
        RemoteConfig.putValue("inviteFriendsNumFailures", failures);

        if (isInviteLinkAvailable()
                && RemoteConfig.getBoolean("inviteFriendsShowOnDocClose", false)){
            Analytics.createEvent("invite_friends_opened_auto").send();
            InvitesFragment.showFinishingOnDismiss(context);
            return true;
        }
        return false;
    }

    /**
     * Read, increment and write of the document count run on a background task, so the caller
     * doesn't wait on storage.
     */
    public static void incrementDocumentCount() {
        new BackgroundTask() {
            @Override
            protected void doInBackground() {
                PreferenceStore inviteFriendsDialogPrefStore = new PreferenceStore("inviteFriendsDialog");
                int numDocs = inviteFriendsDialogPrefStore.getInt("inviteFriendsNumDocumentsAfter", 0);
                numDocs += 1;
                inviteFriendsDialogPrefStore.putInt("inviteFriendsNumDocumentsAfter", numDocs);

            }
        }.execute(new Void[0]);
    }
}
