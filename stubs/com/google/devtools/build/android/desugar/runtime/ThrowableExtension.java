package com.google.devtools.build.android.desugar.runtime;

/**
 * Stand-in for the desugar runtime's Throwable helper (a build-tool library, not published).
 */
public final class ThrowableExtension
    {
    private ThrowableExtension()
        {
        }

    public static void printStackTrace(Throwable t)
        {
        t.printStackTrace();
        }
    }
