/*
 * Holds a sheet's WINDOW2 settings: an options word of display and pane flags, the top row, the
 * left column and the header colour. A full record also holds two zoom values and a reserved word.
 * The constructor records whether those trailing 8 bytes were present, and dataSize() and
 * writeData() write 10 or 18 bytes to match, so a short record stays short. The instance flag
 * getters and setters go through the two flag() helpers, which test or change only the mask bits
 * in field_1_options.
 */
package org.apache.poi.hssf.record;

import org.apache.poi.util.LittleEndianOutput;

/**
 * WINDOW2: how a sheet is shown: gridlines, headings, zeros, frozen panes, selection, zoom.
 */
public final class WindowTwoRecord extends Record {
    public static final short sid = 0x23E;
    public static final int DISPLAY_FORMULAS = 0x01;
    public static final int DISPLAY_GRIDLINES = 0x02;
    public static final int DISPLAY_HEADINGS = 0x04;
    public static final int FROZEN = 0x08;
    public static final int DISPLAY_ZEROS = 0x10;
    public static final int FROZEN_NO_SPLIT = 0x100;
    public static final int SELECTED = 0x200;
    public static final int ACTIVE = 0x400;

    /** The sheet-selected flag of the options. */
    public static final class SelectedFlag {
        private SelectedFlag() {
        }

        /**
         * Returns options with only the SELECTED bit changed; for example, 0x06B6 with false gives
         * 0x04B6.
         */
        public static short a(short options, boolean selected) {
            return (short) (selected ? options | SELECTED : options & ~SELECTED);
        }
    }

    public short field_1_options;
    public short field_2_top_row;
    public short field_3_left_col;
    public int field_4_header_color;
    public short field_5_page_break_zoom;
    public short field_6_normal_zoom;
    public int field_7_reserved;
    /** A chart sheet's window has only the first 10 bytes. */
    private boolean shortForm;

    public WindowTwoRecord() {
    }

    public WindowTwoRecord(RecordInputStream in) {
        field_1_options = in.readShort();
        field_2_top_row = in.readShort();
        field_3_left_col = in.readShort();
        field_4_header_color = in.readInt();
        // Fewer than 8 bytes left marks the short form; the zoom and reserved fields then stay 0
        // and are not written back.
        if (in.remaining() >= 8) {
            field_5_page_break_zoom = in.readShort();
            field_6_normal_zoom = in.readShort();
            field_7_reserved = in.readInt();
        } else {
            shortForm = true;
        }
    }

    private boolean flag(int mask) {
        return (field_1_options & mask) != 0;
    }

    private void flag(int mask, boolean on) {
        // Changes only the bits in mask; for example, mask 0x08 with on false turns 0x0A into
        // 0x02.
        field_1_options = (short) (on ? field_1_options | mask : field_1_options & ~mask);
    }

    /** Sets whether panes are frozen. */
    public void a(boolean frozen) {
        flag(FROZEN, frozen);
    }

    /** Sets whether frozen panes are frozen without a split. */
    public void b(boolean frozenNoSplit) {
        flag(FROZEN_NO_SPLIT, frozenNoSplit);
    }

    /** Whether the sheet is selected. */
    public boolean f() {
        return flag(SELECTED);
    }

    /** Whether panes are frozen. */
    public boolean g() {
        return flag(FROZEN);
    }

    public boolean displayGridlines() {
        return flag(DISPLAY_GRIDLINES);
    }

    public void displayGridlines(boolean on) {
        flag(DISPLAY_GRIDLINES, on);
    }

    public boolean displayZeros() {
        return flag(DISPLAY_ZEROS);
    }

    public void displayZeros(boolean on) {
        flag(DISPLAY_ZEROS, on);
    }

    public boolean displayHeadings() {
        return flag(DISPLAY_HEADINGS);
    }

    public void displayHeadings(boolean on) {
        flag(DISPLAY_HEADINGS, on);
    }

    public void active(boolean on) {
        flag(ACTIVE, on);
    }

    @Override
    public short a() {
        return sid;
    }

    @Override
    protected int dataSize() {
        // The short form is the options, top row and left column (2 bytes each) plus the 4-byte
        // header colour.
        return shortForm ? 10 : 18;
    }

    @Override
    protected void writeData(LittleEndianOutput out) {
        out.writeShort(field_1_options);
        out.writeShort(field_2_top_row);
        out.writeShort(field_3_left_col);
        out.writeInt(field_4_header_color);
        if (!shortForm) {
            out.writeShort(field_5_page_break_zoom);
            out.writeShort(field_6_normal_zoom);
            out.writeInt(field_7_reserved);
        }
    }
}
