package com.fenlerel.config;

import android.app.Activity;

import com.fenlerel.android.AppContext;

/**
 * Remote config stand-in: there is no config server here. The config counts as loaded from the
 * start, with no values, so every lookup answers its default and no update ever comes.
 */
public final class RemoteConfig
    {
    private RemoteConfig()
        {
        }

    /** No config server to switch on or off. */
    public static void setEnabled(boolean enabled)
        {
        }

    public static String getString(String key, String defValue)
        {
        return defValue;
        }

    public static int getInt(String key, int defValue)
        {
        return defValue;
        }

    public static boolean getBoolean(String key, boolean defValue)
        {
        return defValue;
        }

    public static float getFloat(String key, float defValue)
        {
        return defValue;
        }

    /** The value, null when unset (always here). */
    public static String getString(String key)
        {
        return null;
        }

    /** Loads the config if it is not yet; it is loaded from the start. */
    public static void ensureLoaded()
        {
        }

    /** As {@link #runWhenLoaded(Runnable)}. */
    public static void runWhenReady(Runnable runnable)
        {
        runWhenLoaded(runnable);
        }

    /** Reports a value back to the config server's audience rules; there is none. */
    public static void pushValue(String key, boolean value)
        {
        }

    /** Nothing to fetch. */
    public static void initialize()
        {
        }

    /** As {@link #runWhenReady(Runnable)}; the context (a view's) is not needed. */
    public static void runWhenReady(Runnable runnable, android.content.Context context)
        {
        runWhenLoaded(runnable);
        }

    /** Runs after each config update; none comes. */
    public static void runOnUpdate(Runnable runnable)
        {
        }

    /** Listeners of later loads; none comes. */
    public static void addOnLoadedListener(Runnable listener)
        {
        }

    /** As {@link #runWhenLoaded(Runnable)}, skipped when the activity is gone by then. */
    public static void runWhenLoaded(final Runnable runnable, final Activity owner)
        {
        AppContext.handler.post(new Runnable()
            {
            @Override
            public void run()
                {
                if (!owner.isFinishing() && !owner.isDestroyed())
                    runnable.run();
                }
            });
        }

    /** The config is loaded already: runs on the main thread. */
    public static void runWhenLoaded(Runnable runnable)
        {
        AppContext.handler.post(runnable);
        }
    
    /** A value the config's conditions may test (counters of the invite prompt); not kept here. */
    public static void putValue(String key, int value)
        {
        }
    }
