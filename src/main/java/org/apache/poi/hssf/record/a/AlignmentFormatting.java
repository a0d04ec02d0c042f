package org.apache.poi.hssf.record.a;

/**
 * The alignment part of a conditional format.
 */
public final class AlignmentFormatting {
    private final int options;

    public AlignmentFormatting(int options) {
        this.options = options;
    }

    /** Horizontal alignment (0 general, 1 left, 2 centre, 3 right, ...). */
    public int a() {
        return options & 7;
    }

    /** Vertical alignment (0 top, 1 centre, 2 bottom, ...). */
    public int b() {
        return (options >> 4) & 7;
    }
}
