/*
 * Holds one string and writes it as a 16-bit character count, an option byte and the characters.
 * wide() chooses two bytes per character when any character is above 0xFF, and one otherwise.
 * dataSize() and writeData() both call wide(), so the reported size matches the bytes written.
 */
package org.apache.poi.hssf.record;

import org.apache.poi.util.LittleEndianOutput;

/**
 * STRING: the text result of the formula before it.
 */
public final class StringRecord extends Record {
    public static final short sid = 0x207;
    public String text;

    public StringRecord(String text) {
        this.text = text;
    }

    public StringRecord(RecordInputStream in) {
        this.text = in.readString();
    }

    private boolean wide() {
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) > 0xFF)
                return true;
        }
        return false;
    }

    @Override
    public short a() {
        return sid;
    }

    @Override
    protected int dataSize() {
        // For example, "abc" takes 3 + 3 = 6 bytes, but any character above 0xFF makes it 3 + 6 =
        // 9.
        return 3 + text.length() * (wide() ? 2 : 1);
    }

    @Override
    protected void writeData(LittleEndianOutput out) {
        boolean wide = wide();
        out.writeShort(text.length());
        out.writeByte(wide ? 1 : 0);
        out.writeChars(text, wide);
    }
}
