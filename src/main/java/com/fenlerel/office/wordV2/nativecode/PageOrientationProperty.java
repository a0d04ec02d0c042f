/*
 * Int codes for page orientation: PORTRAIT 0, LANDSCAPE 1.
 */
package com.fenlerel.office.wordV2.nativecode;

public final class PageOrientationProperty {
    public static final int PORTRAIT = 0;
    public static final int LANDSCAPE = 1;
}
