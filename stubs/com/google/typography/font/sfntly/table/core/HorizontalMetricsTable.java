package com.google.typography.font.sfntly.table.core;

import com.google.typography.font.sfntly.table.Table;

/**
 * Stand-in for sfntly's 'hmtx' table reader (the library is not served by any registry).
 */
public class HorizontalMetricsTable extends Table {
    private final int numberOfHMetrics;

    public HorizontalMetricsTable(byte[] data, int numberOfHMetrics) {
        super(data);
        this.numberOfHMetrics = numberOfHMetrics;
    }

    /** The advance width of glyph; glyphs after the last metric share its width. */
    public int advanceWidth(int glyph) {
        return u16(4 * Math.min(glyph, numberOfHMetrics - 1));
    }
}
