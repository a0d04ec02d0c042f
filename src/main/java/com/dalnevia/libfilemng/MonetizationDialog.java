package com.dalnevia.libfilemng;

import android.app.Activity;

/**
 * The monetization dialog that waits to be shown (MonetizationUtils.isDialogPending), as a step of
 * a launch dialog queue. The monetization config of this build holds no dialog, so the step ends
 * at once.
 */
public class MonetizationDialog extends BaseLaunchDialog
{
    @Override
    public void show(Activity activity)
    {
        notifyListener(false);
    }
}
