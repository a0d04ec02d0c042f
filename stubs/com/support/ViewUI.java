// Stand-in for injected promo code: HomeBrowserActivity calls ViewUI.inflate(this) after its
// onCreate. It adds nothing.
package com.support;

import android.app.Activity;

public final class ViewUI
{
    private ViewUI()
    {
    }

    public static void inflate(Activity activity)
    {
    }
}
