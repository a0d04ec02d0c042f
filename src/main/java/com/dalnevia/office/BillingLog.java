package com.dalnevia.office;

import android.util.Log;

/**
 * The billing code's log (purchase checks, restores): Android log, tag "Billing".
 */
public final class BillingLog
    {
    private static final String TAG = "Billing";

    private BillingLog()
        {
        }

    public static void log(String message)
        {
        Log.d(TAG, message);
        }
    }
