package com.fenlerel.registration2.types;

/**
 * Billing stand-in: the licence levels, lowest first (callers compare them by order). Nothing is
 * ever bought here, so the level stays {@link #free}.
 */
public enum LicenseLevel
    {
    free,
    premium,
    pro
    }
