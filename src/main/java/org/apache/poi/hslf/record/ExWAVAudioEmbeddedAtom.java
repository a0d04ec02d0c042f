/*
 * Holds an embedded sound's id and length in its payload, exposed as _recdata. When read, _recdata
 * is the same array as _data, not a copy. A new record starts with 8 bytes.
 */
package org.apache.poi.hslf.record;


/**
 * An embedded sound's id and length.
 */
public class ExWAVAudioEmbeddedAtom extends RecordAtom {
    public byte[] _recdata;

    public ExWAVAudioEmbeddedAtom() {
        super(0, RecordTypes.ExWAVAudioEmbeddedAtom.typeID, 8);
        read();
    }

    protected ExWAVAudioEmbeddedAtom(byte[] source, int start, int len) {
        super(source, start, len);
        read();
    }

    private void read() {
        _recdata = _data;
    }

    @Override
    public long getRecordType() {
        return RecordTypes.ExWAVAudioEmbeddedAtom.typeID;
    }
}
