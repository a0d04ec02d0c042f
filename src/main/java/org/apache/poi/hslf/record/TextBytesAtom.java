/*
 * Holds a text stored one byte per character, and h decodes every data byte as ISO-8859-1. The
 * no-argument constructor builds an atom of this type with length 0.
 */
package org.apache.poi.hslf.record;


/**
 * Text of characters below 256, one byte each.
 */
public class TextBytesAtom extends TextAtom {
    public TextBytesAtom() {
        super(0, RecordTypes.TextBytesAtom.typeID, 0);
        read();
    }

    protected TextBytesAtom(byte[] source, int start, int len) {
        super(source, start, len);
        read();
    }

    private void read() {
    }

    @Override
    public long getRecordType() {
        return RecordTypes.TextBytesAtom.typeID;
    }

    /** The text. */
    @Override
    public final String h() {
        // ISO-8859-1 maps each of the 256 byte values to exactly one character, so decoding never
        // fails or drops bytes: 3 data bytes always give 3 characters.
        return new String(_data, java.nio.charset.StandardCharsets.ISO_8859_1);
    }
}
