package com.fenlerel.registration2;

import android.app.Activity;

import com.dalnevia.office.Feature;

/**
 * Billing stand-in: the prompt for a paid feature the licence refuses, which is the
 * FeatureNotSupportedDialog (its upgrade leads to Go Premium, where no store sells it here).
 */
public final class FeaturePrompt
    {
    private FeaturePrompt()
        {
        }

    public static void show(Activity activity, boolean finishOnCancel, Feature feature)
        {
        com.dalnevia.office.util.DialogUtils.showDialog(new FeatureNotSupportedDialog(activity, finishOnCancel, feature));
        }
    }
