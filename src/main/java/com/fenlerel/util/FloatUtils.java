package com.fenlerel.util;

/** Comparing floats within a small tolerance. */
public final class FloatUtils
{
    public static final float EPSILON = 0.001f;

    private FloatUtils()
    {
    }

    public static boolean areEqual(float a, float b)
    {
        return Math.abs(a - b) < EPSILON;
    }
}
