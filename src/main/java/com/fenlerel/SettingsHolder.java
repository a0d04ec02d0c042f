package com.fenlerel;

import com.fenlerel.features.app.FeatureSettings;

/**
 * Holds the feature settings the application starts with.
 */
public final class SettingsHolder
    {
    private static volatile FeatureSettings settings;

    private SettingsHolder()
        {
        }

    public static void init(FeatureSettings featureSettings)
        {
        settings = featureSettings;
        }
    }
