package com.fenlerel;

import com.fenlerel.features.app.FeatureSettings;

/**
 * Takes the feature settings the application starts with; nothing reads them back here.
 */
public final class SettingsHolder
    {
    private SettingsHolder()
        {
        }

    public static void init(FeatureSettings featureSettings)
        {
        }
    }
