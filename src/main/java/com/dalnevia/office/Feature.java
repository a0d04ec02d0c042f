package com.dalnevia.office;

/**
 * A feature that the licence may or may not allow (see FeaturesCheck).
 */
public class Feature
    {
    private final String name;

    public Feature(String name)
        {
        this.name = name;
        }

    public String getFeatureName()
        {
        return name;
        }

    /** The name analytics events give the feature. */
    /** The title of the dialog that offers the feature: the given text. */
    public String getDialogTitle(int defaultTitleRes)
        {
        return com.fenlerel.android.AppContext.get().getString(defaultTitleRes);
        }

    public String getFeatureAnalyticName()
        {
        return name;
        }

    /** Whether the Go Premium screen opened for this feature closes its whole task when done. */
    public boolean removeTaskOnGoPremiumFinish()
        {
        return false;
        }
    }
