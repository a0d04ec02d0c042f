package com.mb.mon;

/**
 * Analytics stand-in: tracking of the Go Premium screen (which screen, how long it was open, how
 * the price request went). Nothing is sent.
 */
public final class GoPremiumTracking
    {
    /** The kind of Go Premium screen an event belongs to. */
    public enum Source
        {
        GO_PREMIUM,
        GO_PREMIUM_WITH_TRIAL,
        GO_PERSONAL
        }

    private GoPremiumTracking()
        {
        }

    /** The time the screen was open, in whole seconds, e.g. 15000 ms gives "15s". */
    public static String getDurationString(long millis)
        {
        return (millis / 1000) + "s";
        }

    public static void reportPriceRequest(boolean success, Source source, long startTime)
        {
        }
    }
