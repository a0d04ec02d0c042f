package org.apache.poi.hslf.record;

import org.apache.poi.util.LittleEndian;

/**
 * An embedded object's draw aspect, type, id, sub type, persist id of its storage and flags.
 */
public class ExOleObjAtom extends RecordAtom {
    public ExOleObjAtom() {
        super(0, RecordTypes.ExOleObjAtom.typeID, 24);
        read();
    }

    protected ExOleObjAtom(byte[] source, int start, int len) {
        super(source, start, len);
        read();
    }

    private void read() {
    }

    @Override
    public long getRecordType() {
        return RecordTypes.ExOleObjAtom.typeID;
    }

    public final int h() {
        return LittleEndian.c(_data, 0);
    }

    public final int i() {
        return LittleEndian.c(_data, 4);
    }

    /** The object id the shape refers to. */
    public final int j() {
        return LittleEndian.c(_data, 8);
    }

    public final int k() {
        return LittleEndian.c(_data, 12);
    }

    /** The persist id of the object's storage. */
    public final int l() {
        return LittleEndian.c(_data, 16);
    }

    public final int m() {
        return LittleEndian.c(_data, 20);
    }
}
