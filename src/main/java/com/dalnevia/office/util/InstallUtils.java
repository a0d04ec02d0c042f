package com.dalnevia.office.util;

import android.content.pm.PackageManager;

import com.fenlerel.android.AppContext;

/**
 * Facts about this app's installation.
 */
public final class InstallUtils
    {
    private InstallUtils()
        {
        }

    /** When the app was first installed (ms since the epoch); 0 when the system can't tell. */
    public static long getFirstInstallTime()
        {
        try
            {
            AppContext app = AppContext.get();
            return app.getPackageManager().getPackageInfo(app.getPackageName(), 0).firstInstallTime;
            }
        catch (PackageManager.NameNotFoundException | RuntimeException e)
            {
            return 0;
            }
        }
    }
