package com.fenlerel.registration2;

/**
 * Registration (licence purchase) events.
 */
public final class Registration
    {
    private Registration()
        {
        }

    /** Hears how a purchase ended: 0 bought, 7 owned already, other codes failed or cancelled. */
    public interface RegistrationListener
        {
        void requestFinished(int status);
        }
    }
