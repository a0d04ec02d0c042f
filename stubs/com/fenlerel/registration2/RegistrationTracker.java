package com.fenlerel.registration2;

/**
 * Analytics stand-in: registration-funnel events. Nothing is sent.
 */
public final class RegistrationTracker
    {
    private RegistrationTracker()
        {
        }

    public static void onEulaAccepted()
        {
        }
    }
