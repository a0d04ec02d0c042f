/*
 * Plain int codes for list suffix kinds, numbered 0 to 2.
 */
package com.fenlerel.office.wordV2.nativecode;

public final class ListSuffixProperty {
    public static final int TAB = 0;
    public static final int SPACE = 1;
    public static final int NOTHING = 2;
}
