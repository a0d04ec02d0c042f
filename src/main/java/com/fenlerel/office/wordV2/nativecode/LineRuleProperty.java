/*
 * Plain int codes for line rule modes, numbered 0 to 2.
 */
package com.fenlerel.office.wordV2.nativecode;

public final class LineRuleProperty {
    public static final int Auto = 0;
    public static final int AtLeast = 1;
    public static final int Exactly = 2;
}
