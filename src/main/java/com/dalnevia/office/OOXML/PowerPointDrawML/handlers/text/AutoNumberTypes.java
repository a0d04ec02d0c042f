/*
 * Maps auto-numbering scheme numbers to DrawingML scheme names and back by position in one table;
 * anything unknown falls back to index 3, arabicPeriod.
 */
package com.dalnevia.office.OOXML.PowerPointDrawML.handlers.text;

/**
 * Auto-numbering schemes: the binary format's numbers and DrawingML's names for them.
 */
public final class AutoNumberTypes {
    private static final String[] NAMES = {"alphaLcPeriod", "alphaUcPeriod", "arabicParenR", "arabicPeriod",
            "romanLcParenBoth", "romanLcParenR", "romanLcPeriod", "romanUcPeriod", "alphaLcParenBoth",
            "alphaLcParenR", "alphaUcParenBoth", "alphaUcParenR", "arabicParenBoth", "arabicPlain",
            "romanUcParenBoth", "romanUcParenR"};

    private AutoNumberTypes() {
    }

    public static byte[] toTypeName(short scheme) {
        // Scheme 2 gives arabicParenR, while one outside 0..15, such as -1 or 16, gives
        // arabicPeriod.
        return (scheme >= 0 && scheme < NAMES.length ? NAMES[scheme] : NAMES[3]).getBytes();
    }

    public static int fromTypeName(String name) {
        for (int i = 0; i < NAMES.length; i++) {
            if (NAMES[i].equals(name)) return i;
        }
        // Null or unlisted names also land on 3.
        return 3;
    }
}
