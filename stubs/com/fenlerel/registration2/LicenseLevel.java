package com.fenlerel.registration2;

/**
 * Billing stand-in: the licence levels. Nothing here is ever bought, so the level stays
 * {@link #UNPAID}.
 */
public enum LicenseLevel
    {
    UNPAID,
    PREMIUM,
    PRO
    }
