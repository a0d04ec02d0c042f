/*
 * Int codes for page and list number formats, exchanged with native code. DEFAULTPAGENUMBER is -1,
 * and the rest run upward from 0 to 59 in declaration order, with no constant for 40. An array
 * indexed by these codes therefore needs 60 slots, leaves slot 40 unused, and cannot hold the -1
 * default. Code that maps a raw int back to a name must allow for both the negative default and
 * the gap.
 */
package com.fenlerel.office.wordV2.nativecode;

public final class PageNumberFormatProperty {
    /**
     * The only negative code. It sits below DECIMAL, so a range check starting at 0 rejects it.
     */
    public static final int DEFAULTPAGENUMBER = -1;
    public static final int DECIMAL = 0;
    public static final int UPPERROMAN = 1;
    public static final int LOWERROMAN = 2;
    public static final int UPPERLETTER = 3;
    public static final int LOWERLETTER = 4;
    public static final int ORDINAL = 5;
    public static final int CARDINALTEXT = 6;
    public static final int ORDINALTEXT = 7;
    public static final int HEX = 8;
    public static final int CHICAGO = 9;
    public static final int IDEOGRAPHDIGITAL = 10;
    public static final int JAPANESECOUNTING = 11;
    public static final int AIUEO = 12;
    public static final int IROHA = 13;
    public static final int DECIMALFULLWIDTH = 14;
    public static final int DECIMALHALFWIDTH = 15;
    public static final int JAPANESELEGAL = 16;
    public static final int JAPANESEDIGITALTENTHOUSAND = 17;
    public static final int DECIMALENCLOSEDCIRCLE = 18;
    /**
     * Separate from DECIMALFULLWIDTH at 14; the two codes differ even though their names overlap.
     */
    public static final int DECIMALFULLWIDTH2 = 19;
    public static final int AIUEOFULLWIDTH = 20;
    public static final int IROHAFULLWIDTH = 21;
    public static final int DECIMALZERO = 22;
    public static final int BULLET = 23;
    public static final int GANADA = 24;
    public static final int CHOSUNG = 25;
    public static final int DECIMALENCLOSEDFULLSTOP = 26;
    public static final int DECIMALENCLOSEDPAREN = 27;
    public static final int DECIMALENCLOSEDCIRCLECHINESE = 28;
    public static final int IDEOGRAPHENCLOSEDCIRCLE = 29;
    public static final int IDEOGRAPHTRADITIONAL = 30;
    public static final int IDEOGRAPHZODIAC = 31;
    public static final int IDEOGRAPHZODIACTRADITIONAL = 32;
    public static final int TAIWANESECOUNTING = 33;
    public static final int IDEOGRAPHLEGALTRADITIONAL = 34;
    public static final int TAIWANESECOUNTINGTHOUSAND = 35;
    public static final int TAIWANESEDIGITAL = 36;
    public static final int CHINESECOUNTING = 37;
    public static final int CHINESELEGALSIMPLIFIED = 38;
    public static final int CHINESECOUNTINGTHOUSAND = 39;
    /**
     * Follows CHINESECOUNTINGTHOUSAND at 39, skipping 40.
     */
    public static final int KOREANDIGITAL = 41;
    public static final int KOREANCOUNTING = 42;
    public static final int KOREANLEGAL = 43;
    /**
     * Separate from KOREANDIGITAL at 41.
     */
    public static final int KOREANDIGITAL2 = 44;
    public static final int HEBREW1 = 45;
    public static final int ARABICALPHA = 46;
    /**
     * Separate from HEBREW1 at 45, with ARABICALPHA between them at 46.
     */
    public static final int HEBREW2 = 47;
    public static final int ARABICABJAD = 48;
    public static final int HINDIVOWELS = 49;
    public static final int HINDICONSONANTS = 50;
    public static final int HINDINUMBERS = 51;
    public static final int HINDICOUNTING = 52;
    public static final int THAILETTERS = 53;
    public static final int THAINUMBERS = 54;
    public static final int THAICOUNTING = 55;
    public static final int VIETNAMESECOUNTING = 56;
    public static final int NUMBERINDASH = 57;
    public static final int RUSSIANLOWER = 58;
    public static final int RUSSIANUPPER = 59;
}
