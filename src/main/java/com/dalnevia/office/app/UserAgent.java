package com.dalnevia.office.app;

import android.content.Context;
import android.content.pm.PackageInfo;

import com.fenlerel.android.AppContext;

/**
 * The name and version the program writes into the documents it saves.
 */
public final class UserAgent {
    private UserAgent() {
    }

    /** The program's name and version after a prefix: "prefix" + "package/version". */
    public static String build(String prefix) {
        Context c = AppContext.get();
        if (c == null) return prefix;
        try {
            PackageInfo info = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
            return prefix + c.getPackageName() + "/" + info.versionName;
        } catch (Exception e) {
            return prefix + c.getPackageName();
        }
    }
}
