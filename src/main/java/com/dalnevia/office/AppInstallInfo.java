package com.dalnevia.office;

import android.content.Intent;

/**
 * What the installed suite adds to the intents it hands on to its editors.
 */
public final class AppInstallInfo
{
    /** Read by EditorLauncher: true picks the module's own slot activities. */
    public static final String EXTRA_CALLED_FROM_OFFICE_SUITE = "IS_CALLED_FROM_OFFICE_SUITE";

    private AppInstallInfo()
    {
    }

    /** Marks an intent passed on inside the suite (e.g. by EulaActivity) as coming from it. */
    public static void addExtras(Intent intent)
    {
        intent.putExtra(EXTRA_CALLED_FROM_OFFICE_SUITE, true);
    }
}
