package com.dalnevia.office.OOXML;

/** Attribute names that the OOXML writers share. */
public final class OOXMLStrings {
    private OOXMLStrings() {
    }

    /** The value attribute of DrawingML's simple elements. */
    public static final byte[] VAL = "val".getBytes();
    /** The value attribute of the percent and point elements (spcPct, spcPts, buSzPct, buSzPts). */
    public static final byte[] VALUE = VAL;
}
