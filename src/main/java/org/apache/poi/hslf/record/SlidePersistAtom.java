/*
 * Maps a slide list entry's 20-byte body to four public ints at offsets 0, 4, 8 and 12. read fills
 * them at construction and updateData writes them back.
 */
package org.apache.poi.hslf.record;

import org.apache.poi.util.LittleEndian;

/**
 * An entry of a slide list: the persist id of the sheet, flags, the number of placeholder texts and the sheet's identifier.
 */
public class SlidePersistAtom extends RecordAtom {
    public int refID;
    public int flags;
    public int numPlaceholderTexts;
    public int slideIdentifier;

    public SlidePersistAtom() {
        super(0, RecordTypes.SlidePersistAtom.typeID, 20);
        read();
    }

    protected SlidePersistAtom(byte[] source, int start, int len) {
        super(source, start, len);
        read();
    }

    private void read() {
        // Bodies under 20 bytes are zero-padded, so a short record reads zeros for its missing
        // fields.
        if (_data.length < 20) _data = java.util.Arrays.copyOf(_data, 20);
        refID = LittleEndian.c(_data, 0);
        flags = LittleEndian.c(_data, 4);
        numPlaceholderTexts = LittleEndian.c(_data, 8);
        slideIdentifier = LittleEndian.c(_data, 12);
    }

    @Override
    protected void updateData() {
        // Bytes 16 to 19 are neither read nor written here and keep whatever they held.
        LittleEndian.c(_data, 0, refID);
        LittleEndian.c(_data, 4, flags);
        LittleEndian.c(_data, 8, numPlaceholderTexts);
        LittleEndian.c(_data, 12, slideIdentifier);
    }

    @Override
    public long getRecordType() {
        return RecordTypes.SlidePersistAtom.typeID;
    }
}
