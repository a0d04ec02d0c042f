package com.fenlerel.features.config;

import android.content.Intent;

import com.fenlerel.android.AppContext;

/**
 * Features whose presence depends on the device.
 */
public final class FeatureConfig
{
    private FeatureConfig()
    {
    }

    /** Whether an installed app looks words up (takes text to process). */
    public static boolean isDictionaryAvailable()
    {
        Intent intent = new Intent(Intent.ACTION_PROCESS_TEXT).setType("text/plain");
        return !AppContext.get().getPackageManager().queryIntentActivities(intent, 0).isEmpty();
    }
}
