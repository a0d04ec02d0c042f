package com.mb.mon;

/**
 * Monetization stand-in: fetches the monetization config (promotions, offers) for the signed-in
 * user again. There is no monetization server here: nothing is fetched.
 */
public final class MonetizationRefresher
    {
    private MonetizationRefresher()
        {
        }

    public static void refresh(boolean force)
        {
        }
    }
