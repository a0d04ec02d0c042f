/*
 * Carries a media object's id and flags in an 8-byte payload with no parsed fields; h reads the id
 * from offset 0 on each call, so edits to the payload show at once.
 */
package org.apache.poi.hslf.record;

import org.apache.poi.util.LittleEndian;

/**
 * A media object's id and flags.
 */
public class ExMediaAtom extends RecordAtom {
    public ExMediaAtom() {
        super(0, RecordTypes.ExMediaAtom.typeID, 8);
        read();
    }

    protected ExMediaAtom(byte[] source, int start, int len) {
        super(source, start, len);
        read();
    }

    private void read() {
    }

    @Override
    public long getRecordType() {
        return RecordTypes.ExMediaAtom.typeID;
    }

    /** The object id. */
    public final int h() {
        return LittleEndian.c(_data, 0);
    }
}
