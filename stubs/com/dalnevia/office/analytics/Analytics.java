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
        return new AnalyticsEvent();
        }
    }
