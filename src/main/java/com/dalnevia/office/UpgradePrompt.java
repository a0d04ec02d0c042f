/*
 * Shows an alert that offers the premium screen. show keeps the activity and builds the dialog,
 * and its positive button calls onClick, which starts GoPremium from that activity. The dialog
 * closes after either button or by other means, and each time onDismiss reports false to the
 * launch-dialog listener.
 */
package com.dalnevia.office;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.dalnevia.libfilemng.BaseLaunchDialog;
import com.dalnevia.office.GoPremium.GoPremium;
import com.dalnevia.office.officeCommon.R;

/**
 * Offers a free user the premium version, once a document shows; "Go Premium" opens the premium
 * screen.
 */
public final class UpgradePrompt extends BaseLaunchDialog implements DialogInterface.OnClickListener, DialogInterface.OnDismissListener
{
    private Activity activity;

    @Override
    public void show(Activity activity)
    {
        // Kept for onClick, which runs later and receives only the dialog.
        this.activity = activity;
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.go_premium_title)
                .setMessage(R.string.upgrade_prompt_message)
                .setPositiveButton(R.string.fc_go_premium_message_action, this)
                .setNegativeButton(R.string.cancel, null)
                .create();
        dialog.setOnDismissListener(this);
        dialog.show();
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        GoPremium.start(activity, null, (Feature) null, "Upgrade prompt");
    }

    @Override
    public void onDismiss(DialogInterface dialog)
    {
        notifyListener(false);
    }
}
