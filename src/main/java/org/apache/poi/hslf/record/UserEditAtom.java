/*
 * User edit atom: a 28-byte body of little-endian fields (last viewed slide, version, previous
 * edit offset, persist directory offset, document persist ref, highest persist id, view type),
 * optionally followed by a 4-byte encryption persist ref. read() decodes the body into the public
 * fields and updateData() encodes them back. As a position-dependent record, it remaps its two
 * stored offsets when records move and remembers its own last on-disk offset.
 */
package org.apache.poi.hslf.record;

import org.apache.poi.util.LittleEndian;

/**
 * The last edit of the document: the last slide viewed, the previous edit's and the persist directory's offsets, the document's persist id, the highest persist id written and the view.
 */
public class UserEditAtom extends RecordAtom implements PositionDependentRecord {
    public int lastViewedSlideID;
    public int pptVersion;
    public int lastUserEditAtomOffset;
    public int persistPointersOffset;
    public int docPersistRef;
    public int maxPersistWritten;
    public short lastViewType;
    /** The persist id of the encryption's record, or -1 when the document is not encrypted. */
    public int encryptSessionPersistIdRef = -1;
    /**
     * Set only through setLastOnDiskOffset and reported back as given; nothing here derives it
     * from the data.
     */
    private int lastOnDiskOffset;

    public UserEditAtom() {
        super(0, RecordTypes.UserEditAtom.typeID, 28);
        read();
    }

    protected UserEditAtom(byte[] source, int start, int len) {
        super(source, start, len);
        read();
    }

    private void read() {
        // Short data is zero-padded to 28 bytes, so missing fields read as 0; bytes beyond 28 are
        // kept.
        if (_data.length < 28) _data = java.util.Arrays.copyOf(_data, 28);
        lastViewedSlideID = LittleEndian.c(_data, 0);
        pptVersion = LittleEndian.c(_data, 4);
        lastUserEditAtomOffset = LittleEndian.c(_data, 8);
        persistPointersOffset = LittleEndian.c(_data, 12);
        docPersistRef = LittleEndian.c(_data, 16);
        maxPersistWritten = LittleEndian.c(_data, 20);
        lastViewType = LittleEndian.a(_data, 24);
        // Only a body of 32 bytes or more carries the encryption ref. The field initializer has
        // already run, so the ref otherwise stays -1.
        if (_data.length >= 32) encryptSessionPersistIdRef = LittleEndian.c(_data, 28);
    }

    @Override
    protected void updateData() {
        LittleEndian.c(_data, 0, lastViewedSlideID);
        LittleEndian.c(_data, 4, pptVersion);
        LittleEndian.c(_data, 8, lastUserEditAtomOffset);
        LittleEndian.c(_data, 12, persistPointersOffset);
        LittleEndian.c(_data, 16, docPersistRef);
        LittleEndian.c(_data, 20, maxPersistWritten);
        LittleEndian.a(_data, 24, lastViewType);
        // The body length follows the encryption ref. A ref of 0 or more grows the data to 32
        // bytes, while a negative ref cuts it back to 28, so setting the ref to -1 drops the 4
        // extra bytes along with anything else past 28.
        if (encryptSessionPersistIdRef >= 0) {
            if (_data.length < 32) _data = java.util.Arrays.copyOf(_data, 32);
            LittleEndian.c(_data, 28, encryptSessionPersistIdRef);
        } else if (_data.length > 28) {
            _data = java.util.Arrays.copyOf(_data, 28);
        }
    }

    @Override
    public long getRecordType() {
        return RecordTypes.UserEditAtom.typeID;
    }

    @Override
    public int getLastOnDiskOffset() {
        return lastOnDiskOffset;
    }

    @Override
    public void setLastOnDiskOffset(int offset) {
        lastOnDiskOffset = offset;
    }

    @Override
    public void updateOtherRecordReferences(java.util.Map<Integer, Integer> oldToNewOffsets) {
        // Each stored offset is passed through PositionDependentRecord.a with the old-to-new
        // table. The new values stay only in the fields until updateData() copies them into _data.
        lastUserEditAtomOffset = PositionDependentRecord.a(oldToNewOffsets, lastUserEditAtomOffset);
        persistPointersOffset = PositionDependentRecord.a(oldToNewOffsets, persistPointersOffset);
    }
}
