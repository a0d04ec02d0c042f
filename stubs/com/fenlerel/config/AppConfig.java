package com.fenlerel.config;

import android.os.AsyncTask;

import java.util.concurrent.Executor;

/**
 * Remote config stand-in (promotion keys): there is no config server here. It answers as
 * RemoteConfig does, every lookup its default; refresh fetches nothing.
 */
public final class AppConfig
    {
    /** Where work that reads the config runs. */
    public static final Executor executor = AsyncTask.THREAD_POOL_EXECUTOR;

    private AppConfig()
        {
        }

    public static void refresh(boolean force)
        {
        }

    public static boolean getBoolean(String key, boolean defValue)
        {
        return RemoteConfig.getBoolean(key, defValue);
        }

    public static int getInt(String key, int defValue)
        {
        return RemoteConfig.getInt(key, defValue);
        }

    /** The value, 0 when unset. */
    public static int getIntValue(String key)
        {
        return getInt(key, 0);
        }

    public static String getString(String key, String defValue)
        {
        return RemoteConfig.getString(key, defValue);
        }
    }
