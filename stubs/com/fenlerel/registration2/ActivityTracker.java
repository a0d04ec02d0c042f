/*
 * All methods are static no-ops, so calls need no order.
 */
package com.fenlerel.registration2;

import android.app.Activity;

/**
 * Analytics stand-in: activity tracking some store builds require. Nothing is recorded.
 */
public final class ActivityTracker
    {
    private ActivityTracker()
        {
        }

    public static void initialize()
        {
        }

    public static void registerActivity(Activity activity)
        {
        }

    public static void checkActivity(Activity activity)
        {
        }

    public static void onStart()
        {
        }

    public static void logEvent(Activity activity, String event)
        {
        }
    }
