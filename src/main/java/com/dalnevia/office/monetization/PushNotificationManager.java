package com.dalnevia.office.monetization;

import com.fenlerel.config.RemoteConfig;
import com.mb.mon.MonetizationFeature;

/**
 * Base of promotions that may show as a (push-style) notification: they are monetization features
 * whose settings come from the remote config ("tag manager", hence getGtm*).
 */
public abstract class PushNotificationManager implements MonetizationFeature
    {
    protected boolean getGtmBoolean(String key, boolean defValue)
        {
        return RemoteConfig.getBoolean(key, defValue);
        }

    protected String getGtmString(String key, String defValue)
        {
        return RemoteConfig.getString(key, defValue);
        }

    protected float getGtmFloat(String key, float defValue)
        {
        return RemoteConfig.getFloat(key, defValue);
        }
    }
