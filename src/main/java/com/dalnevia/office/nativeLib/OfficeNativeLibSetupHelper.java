package com.dalnevia.office.nativeLib;

/**
 * Prepares the word processor's native library. There is none in this build: nothing to set up.
 */
public final class OfficeNativeLibSetupHelper
{
    private OfficeNativeLibSetupHelper()
    {
    }

    public static void init()
    {
    }
}
