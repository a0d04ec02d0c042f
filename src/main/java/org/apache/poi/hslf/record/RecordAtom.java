package org.apache.poi.hslf.record;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.poi.util.LittleEndian;

/**
 * A record without children: its header and its body bytes. Atoms with fields read them from the
 * body and put them back before writing.
 */
public abstract class RecordAtom extends Record {
    public byte[] _header;
    public byte[] _data;

    protected RecordAtom() {
    }

    /** Copies the header and body of the record at start. */
    protected RecordAtom(byte[] source, int start, int len) {
        _header = new byte[8];
        System.arraycopy(source, start, _header, 0, 8);
        _data = new byte[Math.max(0, len - 8)];
        System.arraycopy(source, start + 8, _data, 0, _data.length);
    }

    /** A new atom of a type with an empty body of a length. */
    protected RecordAtom(int instance, int type, int length) {
        _header = a(0, instance, type, length);
        _data = new byte[length];
    }

    /** Puts the fields into the body before it is written. */
    protected void updateData() {
    }

    @Override
    public void writeOut(OutputStream out) throws IOException {
        updateData();
        LittleEndian.c(_header, 4, _data.length);
        out.write(_header);
        out.write(_data);
    }

    @Override
    public int a() {
        updateData();
        return 8 + _data.length;
    }

    /** The instance of the header. */
    public final int getInstance() {
        return org.apache.poi.BaseRecord.a(_header);
    }
}
