package com.fenlerel.registration2;

/**
 * The switch for made-up (debug) purchases that skip the store. It is off: every purchase goes
 * through the store.
 */
public final class DebugPurchases
    {
    private DebugPurchases()
        {
        }

    public static boolean isEnabled()
        {
        return false;
        }
    }
