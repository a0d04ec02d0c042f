package com.fenlerel.registration2;

/**
 * Facts about the registration (licence) setup of this build.
 */
public final class RegistrationUtils
    {
    private RegistrationUtils()
        {
        }

    /** Whether the build talks to the licence test environment: it does not. */
    public static boolean isTestEnvironment()
        {
        return false;
        }
    }
