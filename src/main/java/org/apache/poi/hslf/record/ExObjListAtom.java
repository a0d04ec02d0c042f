/*
 * A record with a 4-byte payload holding the seed for external object ids; no fields are parsed,
 * so the seed is only reachable through the raw payload.
 */
package org.apache.poi.hslf.record;


/**
 * The seed of the external objects' ids.
 */
public class ExObjListAtom extends RecordAtom {
    public ExObjListAtom() {
        super(0, RecordTypes.ExObjListAtom.typeID, 4);
        read();
    }

    protected ExObjListAtom(byte[] source, int start, int len) {
        super(source, start, len);
        read();
    }

    private void read() {
    }

    @Override
    public long getRecordType() {
        return RecordTypes.ExObjListAtom.typeID;
    }
}
