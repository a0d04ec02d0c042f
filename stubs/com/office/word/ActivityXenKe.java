package com.office.word;

import android.app.Activity;

/**
 * Stand-in for injected promo code (it would start its own screen over the editor). Does nothing.
 */
public final class ActivityXenKe
    {
    private ActivityXenKe()
        {
        }

    public static void startMe(Activity activity)
        {
        }
    }
