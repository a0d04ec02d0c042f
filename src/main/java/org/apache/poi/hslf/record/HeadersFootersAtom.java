/*
 * Keeps a 4-byte body whose flag word at body offset 2 says which headers and footers show.
 * getFlag tests a mask and setFlag changes it in place, so a change lands in the bytes writeOut
 * copies.
 */
package org.apache.poi.hslf.record;

import org.apache.poi.util.LittleEndian;

/**
 * Which headers and footers show: 1 date, 2 today's date, 4 user date, 8 slide number, 16 header, 32 footer.
 */
public class HeadersFootersAtom extends RecordAtom {
    public HeadersFootersAtom() {
        super(0, RecordTypes.HeadersFootersAtom.typeID, 4);
        read();
    }

    protected HeadersFootersAtom(byte[] source, int start, int len) {
        super(source, start, len);
        read();
    }

    private void read() {
    }

    @Override
    public long getRecordType() {
        return RecordTypes.HeadersFootersAtom.typeID;
    }

    /**
     * flag may combine bits, and the answer is true when any of them is set: getFlag(8 | 32) with
     * only the footer on gives true.
     */
    public final boolean getFlag(int flag) {
        return (LittleEndian.b(_data, 2) & flag) != 0;
    }

    /**
     * Other bits are kept: flags 9 with setFlag(8, false) become 1.
     */
    public final void setFlag(int flag, boolean on) {
        int flags = LittleEndian.b(_data, 2);
        LittleEndian.b(_data, 2, on ? flags | flag : flags & ~flag);
    }
}
