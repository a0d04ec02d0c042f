package com.dalnevia.office.OOXML;

/**
 * Name helpers of the office XML formats.
 */
public final class TextStyleUtil {
    private TextStyleUtil() {
    }

    /** The local part of a qualified name. */
    public static String getLocalName(String qName) {
        int colon = qName == null ? -1 : qName.indexOf(':');
        return colon < 0 ? qName : qName.substring(colon + 1);
    }
}
