package com.ads;

import android.app.Activity;
import android.view.View;

/**
 * Stand-in for injected promo code (it would put an ad banner into the editor's screen). Does
 * nothing.
 */
public final class BannerAdmob
    {
    private BannerAdmob()
        {
        }

    public static void start(Activity activity, View root)
        {
        }
    }
