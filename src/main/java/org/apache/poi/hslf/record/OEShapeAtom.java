/*
 * Keeps an 8-byte reference body, and _recdata names the same array as _data, so bytes changed
 * through either one are what writeOut sends.
 */
package org.apache.poi.hslf.record;


/**
 * A shape's reference to an external object by id.
 */
public class OEShapeAtom extends RecordAtom {
    public byte[] _recdata;

    public OEShapeAtom() {
        super(0, RecordTypes.OEShapeAtom.typeID, 8);
        read();
    }

    protected OEShapeAtom(byte[] source, int start, int len) {
        super(source, start, len);
        read();
    }

    private void read() {
        _recdata = _data;
    }

    @Override
    public long getRecordType() {
        return RecordTypes.OEShapeAtom.typeID;
    }
}
