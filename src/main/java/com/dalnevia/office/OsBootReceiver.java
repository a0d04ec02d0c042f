/*
 * Acts only on boot-completed broadcasts: it resets document-recovery task ids and cleans up, then
 * deletes remote temporary files, logging a step after each.
 */
package com.dalnevia.office;

import android.content.Context;
import android.content.Intent;

import com.dalnevia.libfilemng.BaseBroadcastReceiver;
import com.dalnevia.office.files.HomeBrowserActivity;

public class OsBootReceiver extends BaseBroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        if (!Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            return;
        }
        DocumentRecoveryManager.resetTaskIdsAndCleanup();
        logStep("DocumentRecoveryManager");
        HomeBrowserActivity.deleteRemoteTempFiles();
        logStep("clearDeadFiles");
    }
}
