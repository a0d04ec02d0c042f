package org.apache.poi.hssf.record;

import org.apache.poi.util.LittleEndianOutput;

/**
 * A text field of a record: a 16-bit length, an option byte and the characters.
 */
public final class XLUnicodeString {
    public String c_3;
    /** Font changes: pairs of (first character, font index), in character order; null when none. */
    public int[] runs;

    public XLUnicodeString(String text) {
        this.c_3 = text;
    }

    public XLUnicodeString(RecordInputStream in) {
        this.c_3 = in.readString();
    }

    /** Sets the text. */
    public void a(String text) {
        this.c_3 = text == null ? "" : text;
    }

    private boolean wide() {
        for (int i = 0; i < c_3.length(); i++) {
            if (c_3.charAt(i) > 0xFF)
                return true;
        }
        return false;
    }

    public int size() {
        return 3 + c_3.length() * (wide() ? 2 : 1);
    }

    public void write(LittleEndianOutput out) {
        boolean wide = wide();
        out.writeShort(c_3.length());
        out.writeByte(wide ? 1 : 0);
        out.writeChars(c_3, wide);
    }
}
