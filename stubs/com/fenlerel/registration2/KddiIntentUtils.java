package com.fenlerel.registration2;

import android.app.Activity;
import android.content.Intent;

/**
 * Billing stand-in: extras of a carrier (KDDI) store build. This is no such build; nothing is added.
 */
public final class KddiIntentUtils
    {
    private KddiIntentUtils()
        {
        }

    public static void addKddiExtras(Activity activity, Intent intent)
        {
        }
    }
