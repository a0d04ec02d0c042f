package com.dalnevia.office.OOXML.PowerPointDrawML.theme;

/**
 * A DrawingML table style: its id and name, the table's background, and the part styles by index
 * (0 whole table, 1 and 2 row bands, 3 and 4 column bands, 5 last column, 6 first column, 7 last
 * row, 8 first row, 9..12 the corner cells se, sw, ne, nw).
 */
public class TableStyle {
    public String _id;
    public String _name;
    private FillProperties background;
    private final TablePartStyle[] parts = new TablePartStyle[13];

    public final FillProperties getBackground() {
        return background;
    }

    public final void setBackground(FillProperties fill) {
        background = fill;
    }

    public final TablePartStyle getPartStyle(int index) {
        return index >= 0 && index < parts.length ? parts[index] : null;
    }

    public final void setPartStyle(int index, TablePartStyle part) {
        parts[index] = part;
    }
}
