package com.dalnevia.office.fragment.msgcenter;

import android.content.pm.PackageManager;
import android.util.Log;

import com.fenlerel.android.AppContext;
import com.dalnevia.office.logging.AppLogger;

/**
 * Runs once per build: adds the What's New message of the installed version, records the build as
 * checked and clears the running flag.
 */
public class WhatIsNewCheckTask implements Runnable {

    private static final String TAG = "WhatIsNewCheckTask";

    @Override
    public void run() {
        MessageCenterController controller = MessageCenterController.getInstance();
        try {
            String versionName = AppContext.get().getPackageManager()
                    .getPackageInfo(AppContext.get().getPackageName(), 0).versionName;
            controller.onWhatIsNewUpdate(versionName);
            controller.setLastCheckWhatIsNewMessagesVersionCode();
        } catch (PackageManager.NameNotFoundException e) {
            AppLogger.log(Log.ERROR, TAG, "no package info: " + e.getMessage());
        } finally {
            controller.setIsCheckWhatIsNewMessagesRunning(false);
        }
    }
}
