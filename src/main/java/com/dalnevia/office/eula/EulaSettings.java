package com.dalnevia.office.eula;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import com.fenlerel.android.AppContext;

/**
 * Acceptance of the terms of use (EULA), kept in the "com.dalnevia.office.EULAconfirmed"
 * preferences that EulaActivity also writes. The same state is reached as
 * {@code com.dalnevia.office.PdfExportListener.EulaSettings}, which extends this class.
 */
public class EulaSettings
{
    public static final String PREFS_NAME = "com.dalnevia.office.EULAconfirmed";
    static final String KEY_ACCEPTED = "EulaAccepted";
    static final String KEY_ACCEPTED_VERSION = "EulaAcceptedVersion";
    static final String KEY_FIRST_USE_TIME = "FirstUseTime";

    /** Version of the terms; a higher one than the accepted version asks for acceptance again. */
    public static final int EULA_VERSION = 1;

    /** The published addresses are not in this tree; the app's own eula: scheme stands for them. */
    public static final String termsUrl = "com.dalnevia.office.eula://terms-of-use";
    public static final String privacyUrl = "com.dalnevia.office.eula://privacy-policy";

    /** True while no EulaActivity is in front (set on its destroy and back press). */
    public static volatile boolean eulaActivityClosed = true;
    /** Set while an acceptance is on its way (the start button was pressed). */
    public static volatile boolean pendingAccept = false;

    protected EulaSettings()
    {
    }

    private static SharedPreferences prefs()
    {
        return AppContext.get().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static boolean isAccepted()
    {
        return prefs().getBoolean(KEY_ACCEPTED, false);
    }

    public static boolean isEulaAccepted()
    {
        return isAccepted();
    }

    /** Stores the acceptance of the current terms; the first acceptance also marks the first use. */
    public static void acceptEula()
    {
        SharedPreferences p = prefs();
        SharedPreferences.Editor editor = p.edit();
        editor.putBoolean(KEY_ACCEPTED, true);
        editor.putInt(KEY_ACCEPTED_VERSION, EULA_VERSION);
        if (p.getLong(KEY_FIRST_USE_TIME, 0) <= 0)
            editor.putLong(KEY_FIRST_USE_TIME, System.currentTimeMillis());
        editor.apply();
        pendingAccept = false;
    }

    public static void setEulaAccepted()
    {
        acceptEula();
    }

    /** Not accepted yet. */
    public static boolean needsAcceptance()
    {
        return !isAccepted();
    }

    public static boolean isEulaRequired()
    {
        return needsAcceptance();
    }

    /** Accepted, but an older version of the terms than the current one. */
    public static boolean hasNewVersion()
    {
        return isAccepted() && prefs().getInt(KEY_ACCEPTED_VERSION, 0) < EULA_VERSION;
    }

    public static boolean isSecondaryEulaRequired()
    {
        return hasNewVersion();
    }

    /** Time of the first acceptance in ms, 0 before it. */
    public static long getFirstUseTime()
    {
        return prefs().getLong(KEY_FIRST_USE_TIME, 0);
    }

    public static String getTermsUrl()
    {
        return termsUrl;
    }

    /** The terms of use as a link. */
    public static android.net.Uri getEulaUri()
    {
        return android.net.Uri.parse(termsUrl);
    }
}
