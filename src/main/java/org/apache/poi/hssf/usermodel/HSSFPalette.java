package org.apache.poi.hssf.usermodel;

import org.apache.poi.hssf.a.InternalWorkbook;
import org.apache.poi.hssf.record.ExtendedFormatRecord;
import org.apache.poi.hssf.record.FontRecord;
import org.apache.poi.hssf.record.PaletteRecord;
import org.apache.poi.hssf.b.PaletteColor;

/**
 * The workbook's colour palette: indexes 0-7 are fixed, 8-63 come from the palette record, 64 and up are
 * system colours (window text, window background).
 */
public class HSSFPalette {
    private static final int[] FIXED = {0x000000, 0xFFFFFF, 0xFF0000, 0x00FF00, 0x0000FF, 0xFFFF00, 0xFF00FF, 0x00FFFF};
    private final PaletteRecord palette;
    private final InternalWorkbook workbook;

    public HSSFPalette(PaletteRecord palette) {
        this(palette, null);
    }

    public HSSFPalette(PaletteRecord palette, InternalWorkbook workbook) {
        this.palette = palette == null ? new PaletteRecord() : palette;
        this.workbook = workbook;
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

    /** The palette colour of exactly this RGB, or null. */
    public PaletteColor a(byte r, byte g, byte b) {
        int rgb = (r & 0xFF) << 16 | (g & 0xFF) << 8 | (b & 0xFF);
        for (int index = 8; index < 64; index++) {
            if (rgb(index) == rgb)
                return new PaletteColor((short) index, rgb);
        }
        return null;
    }

    /**
     * The palette colour of this RGB: the same colour when the palette has it, else a palette place
     * that no font or cell format uses takes the colour, else the closest colour.
     */
    public PaletteColor c(byte r, byte g, byte b) {
        PaletteColor known = a(r, g, b);
        if (known != null)
            return known;
        int rgb = (r & 0xFF) << 16 | (g & 0xFF) << 8 | (b & 0xFF);
        if (workbook != null) {
            boolean[] used = used();
            for (int index = 63; index >= 8; index--) {
                if (!used[index]) {
                    palette.colors[index - 8] = rgb;
                    return new PaletteColor((short) index, rgb);
                }
            }
        }
        short near = nearest(rgb);
        return new PaletteColor(near, rgb(near));
    }

    /** The palette places that fonts and cell formats use. */
    private boolean[] used() {
        boolean[] used = new boolean[64];
        for (FontRecord font : workbook.fonts)
            mark(used, font.field_3_color_palette_index);
        for (ExtendedFormatRecord xf : workbook.formats) {
            mark(used, xf.field_7_palette_options & 0x7F);
            mark(used, (xf.field_7_palette_options >> 7) & 0x7F);
            mark(used, xf.field_8_adtl_palette_options & 0x7F);
            mark(used, (xf.field_8_adtl_palette_options >> 7) & 0x7F);
            mark(used, (xf.field_8_adtl_palette_options >> 14) & 0x7F);
            mark(used, xf.field_9_fill_palette_options & 0x7F);
            mark(used, (xf.field_9_fill_palette_options >> 7) & 0x7F);
        }
        return used;
    }

    private static void mark(boolean[] used, int index) {
        if (index >= 0 && index < used.length)
            used[index] = true;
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
