// Stand-in for injected promo code: HomeBrowserActivity calls Follow.start(this) in onCreate.
// It does nothing.
package com.app;

import android.app.Activity;

public final class Follow
{
    private Follow()
    {
    }

    public static void start(Activity activity)
    {
    }
}
