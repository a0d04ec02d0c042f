/*
 * Holds the 56 colours of indexes 8 to 63 as packed 0xRRGGBB ints. It starts from the built-in
 * defaults and overwrites them with the entries a PALETTE record carries. rgb maps an index to its
 * entry; the writer always emits all 56 entries, each as red, green, blue and a zero byte.
 */
package org.apache.poi.hssf.record;

import org.apache.poi.util.LittleEndianOutput;

/**
 * PALETTE: the workbook's colours of the indexes 8 to 63, when they differ from the defaults.
 */
public final class PaletteRecord extends Record {
    public static final short sid = 0x92;
    /**
     * 56 entries, one per index from 8 to 63 in order.
     */
    private static final int[] DEFAULT = {
            0x000000, 0xFFFFFF, 0xFF0000, 0x00FF00, 0x0000FF, 0xFFFF00, 0xFF00FF, 0x00FFFF,
            0x800000, 0x008000, 0x000080, 0x808000, 0x800080, 0x008080, 0xC0C0C0, 0x808080,
            0x9999FF, 0x993366, 0xFFFFCC, 0xCCFFFF, 0x660066, 0xFF8080, 0x0066CC, 0xCCCCFF,
            0x000080, 0xFF00FF, 0xFFFF00, 0x00FFFF, 0x800080, 0x800000, 0x008080, 0x0000FF,
            0x00CCFF, 0xCCFFFF, 0xCCFFCC, 0xFFFF99, 0x99CCFF, 0xFF99CC, 0xCC99FF, 0xFFCC99,
            0x3366FF, 0x33CCCC, 0x99CC00, 0xFFCC00, 0xFF9900, 0xFF6600, 0x666699, 0x969696,
            0x003366, 0x339966, 0x003300, 0x333300, 0x993300, 0x993366, 0x333399, 0x333333};
    /** RGB of the indexes 8..63. */
    public final int[] colors = DEFAULT.clone();

    public PaletteRecord() {
    }

    public PaletteRecord(RecordInputStream in) {
        int count = in.readUShort();
        // Entries beyond 56 are ignored; with fewer than 56, the rest keep their defaults.
        for (int k = 0; k < count && k < colors.length; k++) {
            int r = in.readUByte();
            int g = in.readUByte();
            int b = in.readUByte();
            // Fourth byte of each entry is unused and skipped.
            in.readUByte();
            colors[k] = r << 16 | g << 8 | b;
        }
    }

    /** The RGB of a colour index (8..63), or -1. */
    public int rgb(int index) {
        // Index 10 reads colors[2]; indexes below 8 or above 63 give -1.
        return index >= 8 && index < 8 + colors.length ? colors[index - 8] : -1;
    }

    public boolean isDefault() {
        return java.util.Arrays.equals(colors, DEFAULT);
    }

    @Override
    public short a() {
        return sid;
    }

    @Override
    protected int dataSize() {
        // Count short plus 4 bytes per colour: 2 + 4 * 56 = 226.
        return 2 + 4 * colors.length;
    }

    @Override
    protected void writeData(LittleEndianOutput out) {
        out.writeShort(colors.length);
        for (int c : colors) {
            // Each shift moves one channel into the low byte that is written.
            out.writeByte(c >> 16);
            out.writeByte(c >> 8);
            out.writeByte(c);
            out.writeByte(0);
        }
    }
}
