/*
 * Int codes for positioning modes, numbered 0 to 2.
 */
package com.fenlerel.office.wordV2.nativecode;

public final class Positions {
    public static final int Static = 0;
    public static final int Absolute = 1;
    public static final int Relative = 2;
}
