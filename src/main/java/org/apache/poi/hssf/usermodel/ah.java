package org.apache.poi.hssf.usermodel;

import org.apache.poi.hssf.record.PaletteRecord;

/**
 * The workbook's colour palette: indexes 0-7 are fixed, 8-63 come from the palette record, 64 and up are
 * system colours (window text, window background).
 */
public class ah {
    private static final int[] FIXED = {0x000000, 0xFFFFFF, 0xFF0000, 0x00FF00, 0x0000FF, 0xFFFF00, 0xFF00FF, 0x00FFFF};
    private final PaletteRecord palette;

    public ah(PaletteRecord palette) {
        this.palette = palette == null ? new PaletteRecord() : palette;
    }

    /** The RGB triple of the colour index. */
    public byte[] a(int index) {
        int rgb = rgb(index);
        return new byte[]{(byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb};
    }

    /** The RGB of the colour index (system foreground colours black, background white). */
    public int rgb(int index) {
        if (index >= 0 && index < 8)
            return FIXED[index];
        int rgb = palette.rgb(index);
        if (rgb >= 0)
            return rgb;
        return index == 65 || index == 0x7FFF - 1 ? 0xFFFFFF : 0x000000;
    }

    /** The index of the palette colour closest to the RGB. */
    public short nearest(int rgb) {
        int best = 8;
        long bestDistance = Long.MAX_VALUE;
        for (int index = 8; index < 64; index++) {
            int c = rgb(index);
            long dr = ((c >> 16) & 0xFF) - ((rgb >> 16) & 0xFF);
            long dg = ((c >> 8) & 0xFF) - ((rgb >> 8) & 0xFF);
            long db = (c & 0xFF) - (rgb & 0xFF);
            long distance = dr * dr + dg * dg + db * db;
            if (distance < bestDistance) {
                bestDistance = distance;
                best = index;
            }
        }
        return (short) best;
    }
}
