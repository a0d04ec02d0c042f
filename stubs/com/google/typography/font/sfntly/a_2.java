package com.google.typography.font.sfntly;

import java.nio.charset.Charset;

/**
 * Stand-in for the sfntly font library (not served by any registry): the table tags of an
 * OpenType font, as the program's font code calls them, and their conversions.
 */
public final class a_2 {
    private static final Charset ASCII = Charset.forName("US-ASCII");

    public static final int b = a("cmap".getBytes(ASCII));
    public static final int c = a("head".getBytes(ASCII));
    public static final int e = a("hmtx".getBytes(ASCII));
    public static final int h = a("OS/2".getBytes(ASCII));
    public static final int i = a("post".getBytes(ASCII));
    public static final int j = a("cvt ".getBytes(ASCII));
    public static final int k = a("fpgm".getBytes(ASCII));
    public static final int l = a("glyf".getBytes(ASCII));
    public static final int m = a("loca".getBytes(ASCII));
    public static final int n = a("prep".getBytes(ASCII));
    public static final int u = a("GDEF".getBytes(ASCII));
    public static final int v = a("GPOS".getBytes(ASCII));
    public static final int w = a("GSUB".getBytes(ASCII));
    public static final int y = a("DSIG".getBytes(ASCII));
    public static final int A = a("kern".getBytes(ASCII));
    public static final int B = a("hdmx".getBytes(ASCII));
    public static final int C = a("vmtx".getBytes(ASCII));
    public static final int E = a("vhea".getBytes(ASCII));
    public static final int G = a("VORG".getBytes(ASCII));
    public static final int K = a("LTSH".getBytes(ASCII));

    private a_2() {
    }

    /** The tag of up to four characters, padded with spaces. */
    public static int a(byte[] name) {
        int tag = 0;
        for (int index = 0; index < 4; index++)
            tag = tag << 8 | (index < name.length ? name[index] & 0xFF : ' ');
        return tag;
    }

    /** The four characters of tag. */
    public static String a(int tag) {
        return new String(new byte[] {(byte) (tag >> 24), (byte) (tag >> 16), (byte) (tag >> 8), (byte) tag}, ASCII);
    }
}
