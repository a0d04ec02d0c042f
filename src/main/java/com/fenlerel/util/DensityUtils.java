package com.fenlerel.util;

import android.content.res.Resources;

/**
 * Conversions between density-independent pixels and screen pixels.
 */
public final class DensityUtils
    {
    private DensityUtils()
        {
        }

    public static int dpToPx(float dp)
        {
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
        }
    }
