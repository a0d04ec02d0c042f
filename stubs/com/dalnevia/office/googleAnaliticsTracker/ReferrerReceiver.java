package com.dalnevia.office.googleAnaliticsTracker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Analytics stand-in: the store's install-referrer receiver. No store sends a referrer here, so
 * there is none.
 */
public class ReferrerReceiver extends BroadcastReceiver
    {
    @Override
    public void onReceive(Context context, Intent intent)
        {
        }

    /** The referrer the app was installed with: none. */
    public static final class Referrer
        {
        private Referrer()
            {
            }

        public static Uri getUri()
            {
            return null;
            }

        public static String getName()
            {
            return null;
            }
        }
    }
