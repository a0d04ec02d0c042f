/*
 * Holds a text as UTF-16LE bytes. The String constructor and a encode the text into the data, and
 * h decodes the data back into a String.
 */
package org.apache.poi.hslf.record;


/**
 * Text as UTF-16LE.
 */
public class TextCharsAtom extends TextAtom {
    public TextCharsAtom() {
        super(0, RecordTypes.TextCharsAtom.typeID, 0);
        read();
    }

    protected TextCharsAtom(byte[] source, int start, int len) {
        super(source, start, len);
        read();
    }

    private void read() {
    }

    @Override
    public long getRecordType() {
        return RecordTypes.TextCharsAtom.typeID;
    }

    public TextCharsAtom(String text) {
        this();
        a(text);
    }

    /** The text. */
    @Override
    public final String h() {
        // Clearing the lowest bit of the length rounds it down to even, so only whole two-byte
        // units are decoded: 5 data bytes become 4, read as 2 characters, and the odd last byte is
        // ignored.
        return new String(_data, 0, _data.length & ~1, java.nio.charset.StandardCharsets.UTF_16LE);
    }

    public final void a(String text) {
        _data = text.getBytes(java.nio.charset.StandardCharsets.UTF_16LE);
    }
}
