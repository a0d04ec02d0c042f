package com.dalnevia.office.googleAnaliticsTracker;

/**
 * Analytics stand-in: Google Analytics events. Nothing is sent.
 */
public final class GaTracker
    {
    private GaTracker()
        {
        }

    public static void trackEvent(String category, String action, String label)
        {
        }
    }
