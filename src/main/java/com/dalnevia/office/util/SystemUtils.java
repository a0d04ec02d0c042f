/*
 * Gathers small lookups against the app context and package manager: drawables, which companion
 * package is installed, locale language, version code and network state. It also holds a shared
 * single-thread executor and a guard for showing dialogs. Several methods use AppContext.get()
 * instead of a passed context.
 */
package com.dalnevia.office.util;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

import com.fenlerel.android.AppContext;
import com.fenlerel.util.net.NetworkUtils;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Device and package lookups the screens share.
 */
public final class SystemUtils {
    /**
     * There is one worker thread, so submitted tasks run one after another in submission order and
     * never in parallel. executor names this same instance, not a second thread.
     */
    public static final Executor BACKGROUND_EXECUTOR = Executors.newSingleThreadExecutor();
    public static final Executor executor = BACKGROUND_EXECUTOR;
    private static final String[] SCANNER_PACKAGES = {"com.fenlerel.quickpdf"};
    private static final String[] FILE_COMMANDER_PACKAGES = {"com.fenlerel.filecommander"};

    private SystemUtils() {
    }

    public static Drawable getDrawable(Context context, int resId) {
        return ContextCompat.getDrawable(context, resId);
    }

    public static Drawable getDrawable(int resId) {
        return getDrawable(AppContext.get(), resId);
    }

    /**
     * Returns the first name, in array order, that the package manager knows.
     * NameNotFoundException moves on to the next name, and null means none is installed.
     */
    private static String findInstalled(Context context, String[] packages) {
        PackageManager pm = context.getPackageManager();
        for (String pkg : packages) {
            try {
                pm.getPackageInfo(pkg, 0);
                return pkg;
            } catch (PackageManager.NameNotFoundException e) {
                // not installed
            }
        }
        return null;
    }

    /**
     * The installed scanner app's package, or null.
     */
    public static String getScannerPackage(Context context) {
        return findInstalled(context, SCANNER_PACKAGES);
    }

    /**
     * The installed file manager app's package, or null.
     */
    public static String getFileCommanderPackage(Context context) {
        return findInstalled(context, FILE_COMMANDER_PACKAGES);
    }

    /** The language of the current locale, e.g. "en". */
    public static String getLanguage() {
        return AppContext.get().getResources().getConfiguration().locale.getLanguage();
    }

    public static int getVersionCode() {
        Context context = AppContext.get();
        try {
            // If the app's own package can't be found, 0 is returned instead of an exception.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    public static boolean isNetworkAvailable() {
        return NetworkUtils.isConnected();
    }

    /**
     * Shows the dialog unless its activity is finishing.
     */
    public static void showDialog(Dialog dialog) {
        Context context = dialog.getContext();
        // A dialog's context may be a wrapper, such as a theme wrapper, around the activity.
        // Wrappers are peeled off through getBaseContext until an Activity or a non-wrapper is
        // reached.
        while (context instanceof android.content.ContextWrapper && !(context instanceof android.app.Activity))
            context = ((android.content.ContextWrapper) context).getBaseContext();
        // When no activity is found, the dialog is shown without the finishing check.
        if (context instanceof android.app.Activity && ((android.app.Activity) context).isFinishing())
            return;
        dialog.show();
    }
}
