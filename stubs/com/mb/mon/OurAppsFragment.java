package com.mb.mon;

import android.app.Activity;

/**
 * Promo stand-in: the maker's "our apps" screen. No catalogue is available here; nothing opens.
 */
public final class OurAppsFragment
    {
    private OurAppsFragment()
        {
        }

    public static void start(Activity activity)
        {
        }
    }
