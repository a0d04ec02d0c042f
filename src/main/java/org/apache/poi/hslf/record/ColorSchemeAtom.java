/*
 * Reads eight colours from a 32-byte payload into fields, turning each stored 0x00BBGGRR value
 * into 0x00RRGGBB with c. updateData turns them back and writes them to the same offsets 0, 4, ...
 * 28, in field order. A short payload is padded to 32 bytes before reading, so reading and writing
 * stay within bounds.
 */
package org.apache.poi.hslf.record;

import org.apache.poi.util.LittleEndian;

/**
 * The eight colours of a sheet's scheme, stored as 0x00BBGGRR.
 */
public class ColorSchemeAtom extends RecordAtom {
    public int backgroundColourRGB;
    public int textAndLinesColourRGB;
    public int shadowsColourRGB;
    public int titleTextColourRGB;
    public int fillsColourRGB;
    public int accentColourRGB;
    public int accentAndHyperlinkColourRGB;
    public int accentAndFollowingHyperlinkColourRGB;

    public ColorSchemeAtom() {
        super(0, RecordTypes.ColorSchemeAtom.typeID, 32);
        read();
    }

    protected ColorSchemeAtom(byte[] source, int start, int len) {
        super(source, start, len);
        read();
    }

    private void read() {
        // Zero padding keeps every offset up to 28 in range; colours missing from a short payload
        // then read as 0.
        if (_data.length < 32) _data = java.util.Arrays.copyOf(_data, 32);
        backgroundColourRGB = c(LittleEndian.c(_data, 0));
        textAndLinesColourRGB = c(LittleEndian.c(_data, 4));
        shadowsColourRGB = c(LittleEndian.c(_data, 8));
        titleTextColourRGB = c(LittleEndian.c(_data, 12));
        fillsColourRGB = c(LittleEndian.c(_data, 16));
        accentColourRGB = c(LittleEndian.c(_data, 20));
        accentAndHyperlinkColourRGB = c(LittleEndian.c(_data, 24));
        accentAndFollowingHyperlinkColourRGB = c(LittleEndian.c(_data, 28));
    }

    @Override
    protected void updateData() {
        int[] rgb = {backgroundColourRGB, textAndLinesColourRGB, shadowsColourRGB, titleTextColourRGB,
                fillsColourRGB, accentColourRGB, accentAndHyperlinkColourRGB, accentAndFollowingHyperlinkColourRGB};
        // The array order matches the read offsets, so entry i goes back to offset 4*i.
        for (int i = 0; i < 8; i++) LittleEndian.c(_data, 4 * i, c(rgb[i]));
    }

    @Override
    public long getRecordType() {
        return RecordTypes.ColorSchemeAtom.typeID;
    }

    public ColorSchemeAtom(short instance) {
        this();
        LittleEndian.b(_header, 0, instance << 4);
    }

    /** Swaps the red and blue bytes: 0x00BBGGRR as 0x00RRGGBB and back. */
    public static int c(int rgb) {
        // Example: 0x00112233 gives 0x330000 | 0x2200 | 0x11 = 0x00332211; green stays in place
        // and any top byte is dropped.
        return (rgb & 0xFF) << 16 | rgb & 0xFF00 | rgb >> 16 & 0xFF;
    }
}
