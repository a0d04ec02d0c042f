package com.fenlerel.registration2;

import android.app.Activity;

import com.dalnevia.office.Feature;

/**
 * Billing stand-in: the prompt that offers a paid feature for sale. There is no store here, so
 * nothing is offered and the feature stays locked (see FeaturesCheck).
 */
public final class FeaturePrompt
    {
    private FeaturePrompt()
        {
        }

    public static void show(Activity activity, boolean finishOnCancel, Feature feature)
        {
        }
    }
