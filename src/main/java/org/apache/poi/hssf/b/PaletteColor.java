package org.apache.poi.hssf.b;

/**
 * A colour of the workbook's palette (its index and RGB), and the conversions of colours between RGB
 * byte triples and opaque ARGB ints.
 */
public final class PaletteColor {
    private final short index;
    private final int rgb;

    public PaletteColor(short index, int rgb) {
        this.index = index;
        this.rgb = rgb;
    }

    /** The palette index. */
    public short a() {
        return index;
    }

    /** The colour as an opaque ARGB int. */
    public int b() {
        return 0xFF000000 | rgb;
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
