package com.dalnevia.office.nativeLib;

/**
 * Loads the editors' native library. This build has none (the engines run in Java), so nothing is
 * ever loaded and a load does nothing.
 */
public final class NativeLibLoader
{
    private NativeLibLoader()
    {
    }

    public static boolean isLoaded()
    {
        return false;
    }

    public static void load()
    {
    }
}
