/*
 * Four int zoom mode constants, numbered 0 to 3, with no other members.
 */
package com.fenlerel.office.wordV2.nativecode;

public final class ZoomType
{
    public static final int free = 0;
    public static final int fitWidth = 1;
    public static final int fitPage = 2;
    public static final int fitTwoPages = 3;
}
