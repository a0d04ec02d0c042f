/*
 * Decodes the ruler from its data. A mask at offset 0 says which optional two-byte fields follow
 * from offset 4, in a fixed order, and levels whose bits are clear keep -1.
 */
package org.apache.poi.hslf.record;

import org.apache.poi.util.LittleEndian;

/**
 * The ruler of a text: default tab size, tab stops, and the left margin and first-line indent of each of five levels (-1 when not set).
 */
public class TextRulerAtom extends RecordAtom {
    public int _defaultTabSize;
    public int _numLevels;
    public int[] _leftMargins = {-1, -1, -1, -1, -1};
    public int[] _indents = {-1, -1, -1, -1, -1};

    public TextRulerAtom() {
        super(0, RecordTypes.TextRulerAtom.typeID, 0);
        read();
    }

    protected TextRulerAtom(byte[] source, int start, int len) {
        super(source, start, len);
        read();
    }

    private void read() {
        // With fewer than four bytes the defaults stay: tab size 0, level count 0, and every
        // margin and indent -1.
        if (_data.length < 4) return;
        int mask = LittleEndian.c(_data, 0);
        int pos = 4;
        if ((mask & 1) != 0) { _defaultTabSize = LittleEndian.b(_data, pos); pos += 2; }
        if ((mask & 2) != 0) { _numLevels = LittleEndian.b(_data, pos); pos += 2; }
        // Tab stops are skipped, not stored: a two-byte count followed by four bytes per stop. A
        // count of 3 moves pos by 2 + 12 = 14.
        if ((mask & 4) != 0) { int count = LittleEndian.b(_data, pos); pos += 2 + 4 * count; }
        int[] marginBits = {3, 4, 5, 6, 7};
        int[] indentBits = {8, 9, 10, 11, 12};
        // Bits 3 to 7 flag the margins and bits 8 to 12 the indents of levels 0 to 4. With mask
        // 0x108, the level 0 margin is read at pos 4 and its indent at 6. The loop stops once
        // fewer than two bytes remain.
        for (int level = 0; level < 5 && pos <= _data.length - 2; level++) {
            if ((mask & 1 << marginBits[level]) != 0) { _leftMargins[level] = LittleEndian.b(_data, pos); pos += 2; }
            // The length is checked again because the margin read may have moved pos to the end.
            if ((mask & 1 << indentBits[level]) != 0 && pos <= _data.length - 2) { _indents[level] = LittleEndian.b(_data, pos); pos += 2; }
        }
    }

    @Override
    public long getRecordType() {
        return RecordTypes.TextRulerAtom.typeID;
    }
}
