package com.google.typography.font.sfntly.table.core;

import com.google.typography.font.sfntly.table.Table;

/**
 * Stand-in for sfntly's 'OS/2' table reader (the library is not served by any registry).
 */
public class OS2Table extends Table {
    public enum FsSelection {
        ITALIC(0), BOLD(5);

        private final int bit;

        FsSelection(int bit) {
            this.bit = bit;
        }

        public int mask() {
            return 1 << bit;
        }
    }

    public OS2Table(byte[] data) {
        super(data);
    }

    /** version */
    public int tableVersion() {
        return u16(0);
    }

    /** usWeightClass */
    public int usWeightClass() {
        return u16(4);
    }

    /** sFamilyClass */
    public int sFamilyClass() {
        return s16(30);
    }

    /** fsSelection */
    public int fsSelectionAsInt() {
        return u16(62);
    }

    /** sTypoAscender */
    public int sTypoAscender() {
        return s16(68);
    }

    /** sTypoDescender */
    public int sTypoDescender() {
        return s16(70);
    }

    /** sCapHeight (version 2 and later) */
    public int sCapHeight() {
        return s16(88);
    }
}
