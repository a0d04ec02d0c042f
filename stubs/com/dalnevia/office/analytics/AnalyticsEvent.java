package com.dalnevia.office.analytics;

/**
 * Analytics stand-in: an event being built. Nothing is sent.
 */
public final class AnalyticsEvent
    {
    public final String eventName;

    AnalyticsEvent(String eventName)
        {
        this.eventName = eventName;
        }

    public AnalyticsEvent param(String name, String value)
        {
        return this;
        }

    public AnalyticsEvent addParam(String name, String value)
        {
        return this;
        }

    public void send()
        {
        }
    }
