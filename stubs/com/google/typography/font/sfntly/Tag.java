package com.google.typography.font.sfntly;

import java.nio.charset.Charset;

/**
 * Stand-in for the sfntly font library (not served by any registry): the table tags of an
 * OpenType font, as the program's font code calls them, and their conversions.
 */
public final class Tag {
    private static final Charset ASCII = Charset.forName("US-ASCII");

    public static final int cmap = intValue("cmap".getBytes(ASCII));
    public static final int head = intValue("head".getBytes(ASCII));
    public static final int hmtx = intValue("hmtx".getBytes(ASCII));
    public static final int OS_2 = intValue("OS/2".getBytes(ASCII));
    public static final int post = intValue("post".getBytes(ASCII));
    public static final int cvt = intValue("cvt ".getBytes(ASCII));
    public static final int fpgm = intValue("fpgm".getBytes(ASCII));
    public static final int glyf = intValue("glyf".getBytes(ASCII));
    public static final int loca = intValue("loca".getBytes(ASCII));
    public static final int prep = intValue("prep".getBytes(ASCII));
    public static final int GDEF = intValue("GDEF".getBytes(ASCII));
    public static final int GPOS = intValue("GPOS".getBytes(ASCII));
    public static final int GSUB = intValue("GSUB".getBytes(ASCII));
    public static final int DSIG = intValue("DSIG".getBytes(ASCII));
    public static final int kern = intValue("kern".getBytes(ASCII));
    public static final int hdmx = intValue("hdmx".getBytes(ASCII));
    public static final int vmtx = intValue("vmtx".getBytes(ASCII));
    public static final int vhea = intValue("vhea".getBytes(ASCII));
    public static final int VORG = intValue("VORG".getBytes(ASCII));
    public static final int LTSH = intValue("LTSH".getBytes(ASCII));

    private Tag() {
    }

    /** The tag of up to four characters, padded with spaces. */
    public static int intValue(byte[] name) {
        int tag = 0;
        for (int index = 0; index < 4; index++)
            tag = tag << 8 | (index < name.length ? name[index] & 0xFF : ' ');
        return tag;
    }

    /** The four characters of tag. */
    public static String stringValue(int tag) {
        return new String(new byte[] {(byte) (tag >> 24), (byte) (tag >> 16), (byte) (tag >> 8), (byte) tag}, ASCII);
    }
}
