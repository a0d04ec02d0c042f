package org.apache.poi.hssf.b;

/**
 * The split or frozen panes of a sheet: split at column a and row b, first visible row c and column d of
 * the lower right pane, active pane e (0 bottom right, 1 top right, 2 bottom left, 3 top left), frozen f.
 */
public class PaneInformation {
    public final short a;
    public final short b;
    public final short c;
    public final short d;
    public final byte e;
    public final boolean f;

    public PaneInformation(short x, short y, short topRow, short leftColumn, byte activePane, boolean frozen) {
        this.a = x;
        this.b = y;
        this.c = topRow;
        this.d = leftColumn;
        this.e = activePane;
        this.f = frozen;
    }
}
