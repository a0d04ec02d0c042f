package com.dalnevia.office;

import java.io.File;

/**
 * Facts about the platform the app runs on.
 */
public final class Platform
    {
    private Platform()
        {
        }

    /** Unix-like file system (Android is): names starting with a dot are valid (hidden) names. */
    public static boolean isUnix()
        {
        return File.separatorChar == '/';
        }
    }
