package com.dalnevia.office.analytics;

/**
 * Analytics stand-in: an event being built. Nothing is sent.
 */
public final class AnalyticsEvent
    {
    AnalyticsEvent()
        {
        }

    public AnalyticsEvent param(String name, String value)
        {
        return this;
        }

    public void send()
        {
        }
    }
