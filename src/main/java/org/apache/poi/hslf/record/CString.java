/*
 * Holds a string record's payload as raw UTF-16LE bytes in _text. After reading, setting or
 * updating, _text and _data share the same array, so the bytes written back are the text bytes.
 */
package org.apache.poi.hslf.record;

import org.apache.poi.util.LittleEndian;

/**
 * A string of a container (names, paths, addresses) as UTF-16LE.
 */
public class CString extends RecordAtom {
    public byte[] _text;

    public CString() {
        super(0, RecordTypes.CString.typeID, 0);
        read();
    }

    protected CString(byte[] source, int start, int len) {
        super(source, start, len);
        read();
    }

    private void read() {
        // No copy is made here, so later edits to either array show in the other.
        _text = _data;
    }

    @Override
    protected void updateData() {
        _data = _text;
    }

    @Override
    public long getRecordType() {
        return RecordTypes.CString.typeID;
    }

    /** Sets the text. */
    public final void a(String text) {
        _text = text.getBytes(java.nio.charset.StandardCharsets.UTF_16LE);
        _data = _text;
    }

    public final String getText() {
        return org.apache.poi.util.StringUtil.getFromUnicodeLE(_text);
    }
}
