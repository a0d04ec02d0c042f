/*
 * Mirrors an 8-byte body as fields: the slide id at body offset 0 and three follow-master flags,
 * bits 1, 2 and 4 of the word at offset 4. read fills the fields, and updateData puts them back
 * before each write, so edits to the fields reach the output only when written.
 */
package org.apache.poi.hslf.record;

import org.apache.poi.util.LittleEndian;

/**
 * The notes atom: the slide the notes belong to and the follow-master flags.
 */
public class NotesAtom extends RecordAtom {
    public int slideID;
    public boolean followMasterObjects = true;
    public boolean followMasterScheme = true;
    public boolean followMasterBackground = true;

    public NotesAtom() {
        super(1, RecordTypes.NotesAtom.typeID, 8);
        // 7 is 1 | 2 | 4, so a new atom follows the master in objects, scheme and background once
        // read takes the flags from the body.
        LittleEndian.b(_data, 4, 7);
        read();
    }

    protected NotesAtom(byte[] source, int start, int len) {
        super(source, start, len);
        read();
    }

    private void read() {
        // A shorter body is padded with zeros, so a missing slide id reads as 0 and missing flags
        // as false.
        if (_data.length < 8) _data = java.util.Arrays.copyOf(_data, 8);
        slideID = LittleEndian.c(_data, 0);
        int flags = LittleEndian.b(_data, 4);
        followMasterObjects = (flags & 1) != 0;
        followMasterScheme = (flags & 2) != 0;
        followMasterBackground = (flags & 4) != 0;
    }

    @Override
    protected void updateData() {
        LittleEndian.c(_data, 0, slideID);
        LittleEndian.b(_data, 4, (followMasterObjects ? 1 : 0) | (followMasterScheme ? 2 : 0) | (followMasterBackground ? 4 : 0));
    }

    @Override
    public long getRecordType() {
        return RecordTypes.NotesAtom.typeID;
    }
}
