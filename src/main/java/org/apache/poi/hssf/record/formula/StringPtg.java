/*
 * Holds a text constant and writes it as the token byte, the character count, an option byte and
 * then the characters. If any character is above 0xFF, the option byte is 1 and every character
 * takes two bytes; otherwise each takes one. size() counts the same way.
 */
package org.apache.poi.hssf.record.formula;

import org.apache.poi.hssf.record.RecordInputStream;
import org.apache.poi.util.LittleEndianOutput;

/**
 * A text constant (up to 255 characters).
 */
public final class StringPtg extends ScalarConstantPtg {
    public static final int sid = 0x17;
    public final String a;

    public StringPtg(String value) {
        // The 255 limit comes from the single count byte that write emits.
        if (value.length() > 255)
            throw new IllegalArgumentException("Text constants are at most 255 characters");
        this.a = value;
    }

    StringPtg(RecordInputStream in) {
        this.a = in.readShortString();
    }

    private boolean wide() {
        for (int i = 0; i < a.length(); i++) {
            if (a.charAt(i) > 0xFF)
                return true;
        }
        return false;
    }

    @Override
    public int size() {
        return 3 + a.length() * (wide() ? 2 : 1);
    }

    @Override
    public void write(LittleEndianOutput out) {
        out.writeByte(sid);
        out.writeByte(a.length());
        boolean wide = wide();
        out.writeByte(wide ? 1 : 0);
        out.writeChars(a, wide);
    }

    @Override
    public String d() {
        // Inner quotes are doubled, so the text a"b is shown as "a""b".
        return "\"" + a.replace("\"", "\"\"") + "\"";
    }
}
