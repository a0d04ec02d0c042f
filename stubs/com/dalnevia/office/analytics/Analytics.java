package com.dalnevia.office.analytics;

/**
 * Analytics stand-in: events for the analytics service. Nothing is sent.
 */
public final class Analytics
    {
    private Analytics()
        {
        }

    public static AnalyticsEvent event(String name)
        {
        return new AnalyticsEvent(name);
        }

    public static AnalyticsEvent create(String name)
        {
        return new AnalyticsEvent(name);
        }

    public static AnalyticsEvent createEvent(String name)
        {
        return new AnalyticsEvent(name);
        }

    /** No analytics service to start. */
    public static void init()
        {
        }
    }
