package com.dalnevia.office.analytics;

/**
 * Analytics stand-in: an event being built. Nothing is sent.
 */
public final class AnalyticsEvent
    {
    public final String eventName;
    private final java.util.Map<String, String> params = new java.util.HashMap<String, String>();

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

    /** Keeps the parameter, so it can be read back with get. */
    public AnalyticsEvent put(String name, String value)
        {
        params.put(name, value);
        return this;
        }

    public String get(String name)
        {
        return params.get(name);
        }

    public void send()
        {
        }
    }
