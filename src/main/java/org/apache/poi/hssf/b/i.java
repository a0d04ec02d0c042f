package org.apache.poi.hssf.b;

/**
 * Colours as RGB byte triples and as opaque ARGB ints.
 */
public final class i {

    private i() {
    }

    /** The opaque colour of an RGB triple. */
    public static int a(byte[] rgb) {
        return 0xFF000000 | (rgb[0] & 0xFF) << 16 | (rgb[1] & 0xFF) << 8 | (rgb[2] & 0xFF);
    }

    /** The RGB triple of a colour. */
    public static byte[] a(int color) {
        return new byte[]{(byte) (color >> 16), (byte) (color >> 8), (byte) color};
    }
}
