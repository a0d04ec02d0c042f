package com.dalnevia.office.googleAnaliticsTracker;

/**
 * Analytics stand-in: statistics events. Nothing is sent.
 */
public final class StatManager
    {
    private StatManager()
        {
        }

    public static void trackEvent(StatArg.Category.ModuleType type, String action, String label)
        {
        }

    public static void track(StatArg.Category.ModuleType type, String action, String label)
        {
        }

    public static void setStatus(int status)
        {
        }
    }
