/*
 * Reads and writes the filter of one column as a 60-byte block of fixed fields, then a list of
 * conditions, then any leftover bytes kept raw. The stream constructor fills the range header,
 * column, filter fields and conditions in order; dataSize and writeData walk the same fields in
 * the same order, so a record read and written back keeps its layout. The written condition count
 * comes from the list, not from the count that was read.
 */
package org.apache.poi.hssf.record;

import java.util.ArrayList;
import java.util.List;

import org.apache.poi.util.LittleEndianOutput;

/**
 * AUTOFILTER12: the filter of one column with more than two conditions or of a newer kind.
 */
public final class AutoFilter12Record extends Record {
    public static final short sid = 0x87E;

    /** The header: the filter's range. */
    public static final class Header {
        int firstRow;
        int lastRow;
        int firstCol;
        int lastCol;

        public void a(int firstRow, int lastRow, int firstCol, int lastCol) {
            this.firstRow = firstRow;
            this.lastRow = lastRow;
            this.firstCol = firstCol;
            this.lastCol = lastCol;
        }
    }

    public final Header _refHeader = new Header();
    public short _startCol;
    public int _filterType;
    public int _customFilter;
    public int _criteriaItemsNum;
    public short _flags;
    public int _idList;
    /** Each condition: its DOPER and its text (or null). */
    public final List<Object[]> _rgCriteria = new ArrayList<>();
    /**
     * Bytes after the conditions, kept as read and written back unchanged; empty for a record
     * built with the no-argument constructor.
     */
    private byte[] tail = new byte[0];
    private int _dateGroupings;

    public AutoFilter12Record() {
    }

    public AutoFilter12Record(RecordInputStream in) {
        // These four bytes are skipped on reading; writeData fills them with the record id and a
        // zero.
        in.skip(4);
        _refHeader.a(in.readUShort(), in.readUShort(), in.readUShort(), in.readUShort());
        _startCol = in.readShort();
        in.readInt();
        _filterType = in.readInt();
        _customFilter = in.readInt();
        _criteriaItemsNum = in.readInt();
        _dateGroupings = in.readInt();
        _flags = in.readShort();
        in.readInt();
        _idList = in.readInt();
        in.skip(16);
        // Stops early when fewer than 10 bytes remain, so a count larger than the data holds gives
        // fewer conditions instead of a read past the end.
        for (int k = 0; k < _criteriaItemsNum && in.remaining() >= 10; k++) {
            byte[] doper = in.readBytes(10);
            // Only a DOPER whose first byte is 6 is followed by text, and its length is taken from
            // the DOPER's third byte.
            String text = doper[0] == 6 && in.remaining() > 0 ? in.readStringOfLength(doper[2] & 0xFF) : null;
            _rgCriteria.add(new Object[]{doper, text});
        }
        if (_dateGroupings > 0 || in.remaining() > 0)
            tail = in.readRemainder();
    }

    /** The column, counted from the filter's first. */
    public int e() {
        return _startCol;
    }

    /** Condition k's DOPER. */
    public byte[] a(int k) {
        return (byte[]) _rgCriteria.get(k)[0];
    }

    /** Condition k's text. */
    public String b(int k) {
        return (String) _rgCriteria.get(k)[1];
    }

    /** Adds a condition. */
    public void a(byte[] doper, String text) {
        // The DOPER is cloned so later changes to the caller's array don't reach the record; the
        // count written later follows the list, so it grows too.
        _rgCriteria.add(new Object[]{doper.clone(), text});
    }

    @Override
    public short a() {
        return sid;
    }

    @Override
    protected int dataSize() {
        // 60 bytes of fixed fields, including the 12 of id, zero and range; each condition adds
        // 10, and a text DOPER adds one flag byte plus two bytes per character, so one condition
        // with text "abc" gives 60 + 10 + 1 + 6 = 77 before the tail.
        int size = 12 + 2 + 4 + 4 + 4 + 4 + 4 + 2 + 4 + 4 + 16;
        for (Object[] c : _rgCriteria) {
            size += 10;
            String text = (String) c[1];
            if (text != null && ((byte[]) c[0])[0] == 6)
                size += 1 + 2 * text.length();
        }
        return size + tail.length;
    }

    @Override
    protected void writeData(LittleEndianOutput out) {
        out.writeShort(sid);
        out.writeShort(0);
        out.writeShort(_refHeader.firstRow);
        out.writeShort(_refHeader.lastRow);
        out.writeShort(_refHeader.firstCol);
        out.writeShort(_refHeader.lastCol);
        out.writeShort(_startCol);
        out.writeInt(0);
        out.writeInt(_filterType);
        out.writeInt(_customFilter);
        out.writeInt(_rgCriteria.size());
        out.writeInt(_dateGroupings);
        out.writeShort(_flags);
        out.writeInt(0);
        out.writeInt(_idList);
        out.write(new byte[16]);
        for (Object[] c : _rgCriteria) {
            byte[] doper = (byte[]) c[0];
            out.write(doper);
            String text = (String) c[1];
            if (text != null && doper[0] == 6) {
                // Flag 1 marks the text as two bytes per character, which is the size dataSize
                // counts.
                out.writeByte(1);
                out.writeChars(text, true);
            }
        }
        out.write(tail);
    }
}
