// Stand-in for injected promo code: the splash/policy hook EulaActivity calls while it lays out
// the start screen. It adds nothing to the screen.
package com.officeapp;

import android.app.Activity;

public final class SplashMe
{
    private SplashMe()
    {
    }

    public static void setupPolicy(Activity activity)
    {
    }
}
