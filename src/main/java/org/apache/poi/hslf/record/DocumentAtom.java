/*
 * Maps a 40-byte payload onto six fields: four sizes at offsets 0 to 12 and two persist ids at 24
 * and 28. updateData writes them back to the same offsets and leaves the other bytes as read; a
 * short payload is padded to 40 first.
 */
package org.apache.poi.hslf.record;

import org.apache.poi.util.LittleEndian;

/**
 * The document atom: slide and notes sizes (master units), the notes master and handout persist ids, first slide number and flags.
 */
public class DocumentAtom extends RecordAtom {
    public long slideSizeX;
    public long slideSizeY;
    public long notesSizeX;
    public long notesSizeY;
    public int notesMasterPersist;
    public int handoutMasterPersist;

    public DocumentAtom() {
        super(1, RecordTypes.DocumentAtom.typeID, 40);
        // Offset 32 is not mapped to any field, so this preset value lives only in the raw
        // payload.
        LittleEndian.b(_data, 32, 1);
        read();
    }

    protected DocumentAtom(byte[] source, int start, int len) {
        super(source, start, len);
        read();
    }

    private void read() {
        if (_data.length < 40) _data = java.util.Arrays.copyOf(_data, 40);
        slideSizeX = LittleEndian.c(_data, 0);
        slideSizeY = LittleEndian.c(_data, 4);
        notesSizeX = LittleEndian.c(_data, 8);
        notesSizeY = LittleEndian.c(_data, 12);
        notesMasterPersist = LittleEndian.c(_data, 24);
        handoutMasterPersist = LittleEndian.c(_data, 28);
    }

    @Override
    protected void updateData() {
        // The cast to int drops bits above 32, so a size outside int range is not kept.
        LittleEndian.c(_data, 0, (int) slideSizeX);
        LittleEndian.c(_data, 4, (int) slideSizeY);
        LittleEndian.c(_data, 8, (int) notesSizeX);
        LittleEndian.c(_data, 12, (int) notesSizeY);
        LittleEndian.c(_data, 24, notesMasterPersist);
        LittleEndian.c(_data, 28, handoutMasterPersist);
    }

    @Override
    public long getRecordType() {
        return RecordTypes.DocumentAtom.typeID;
    }
}
