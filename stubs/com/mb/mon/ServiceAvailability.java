package com.mb.mon;

/**
 * Play store stand-in: whether the store's services (billing) are there. There is no Play store
 * here, so they are not.
 */
public final class ServiceAvailability
    {
    private ServiceAvailability()
        {
        }

    public static boolean isAvailable()
        {
        return false;
        }
    }
