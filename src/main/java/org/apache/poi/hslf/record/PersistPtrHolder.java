/*
 * Maps persist ids to stream offsets in a map sorted by id. read walks the body as runs: a 32-bit
 * info word, whose low 20 bits hold the first id and high 12 bits the count, followed by one
 * offset per id. updateData writes every entry back as its own run of one, in ascending id order.
 * When the stream is rewritten, updateOtherRecordReferences moves each stored offset through the
 * old-to-new map.
 */
package org.apache.poi.hslf.record;

import org.apache.poi.util.LittleEndian;

/**
 * The persist directory: where each persist id's record lies in the stream, in runs of consecutive ids.
 */
public class PersistPtrHolder extends RecordAtom implements PositionDependentRecord {
    public final java.util.Map<Integer, Integer> _slideLocations = new java.util.TreeMap<Integer, Integer>();
    private int lastOnDiskOffset;
    /**
     * The type is taken from the header when reading, so getRecordType answers with the type the
     * record was read as; a new holder keeps the incremental block type.
     */
    private long type = RecordTypes.PersistPtrIncrementalBlock.typeID;

    public PersistPtrHolder() {
        super(0, RecordTypes.PersistPtrIncrementalBlock.typeID, 0);
        read();
    }

    protected PersistPtrHolder(byte[] source, int start, int len) {
        super(source, start, len);
        read();
    }

    private void read() {
        if (_header != null) type = LittleEndian.b(_header, 2);
        int pos = 0;
        // Stops once fewer than 4 bytes remain. Example: info 0x00200005 gives first id 5 and
        // count 2, so the next two words are the offsets of ids 5 and 6.
        while (pos + 4 <= _data.length) {
            int info = LittleEndian.c(_data, pos);
            pos += 4;
            int first = info & 0xFFFFF;
            int count = info >>> 20;
            // A run whose count exceeds the words left keeps only the offsets that are present.
            for (int i = 0; i < count && pos + 4 <= _data.length; i++) {
                // A later run naming the same id overwrites the earlier offset.
                _slideLocations.put(first + i, LittleEndian.c(_data, pos));
                pos += 4;
            }
        }
    }

    @Override
    protected void updateData() {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] b = new byte[4];
        for (int id : _slideLocations.keySet()) {
            // Id 7 gives the info word 0x00100007: count 1, first id 7.
            LittleEndian.c(b, 0, 1 << 20 | id);
            out.write(b, 0, 4);
            LittleEndian.c(b, 0, _slideLocations.get(id));
            out.write(b, 0, 4);
        }
        _data = out.toByteArray();
    }

    @Override
    public long getRecordType() {
        return type;
    }

    /** The persist ids it knows. */
    public final int[] getKnownSlideIDs() {
        int[] ids = new int[_slideLocations.size()];
        int i = 0;
        for (int id : _slideLocations.keySet()) ids[i++] = id;
        return ids;
    }

    /** Adds or moves the location of a persist id. */
    public final void b(int persistId, int offset) {
        // An id already present has its offset replaced; the sorted map puts a new id in its place
        // for updateData.
        _slideLocations.put(persistId, offset);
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
        for (java.util.Map.Entry<Integer, Integer> e : _slideLocations.entrySet()) {
            // Offsets missing from the map stay as they are, and setValue changes each entry in
            // place during the walk.
            e.setValue(PositionDependentRecord.a(oldToNewOffsets, e.getValue()));
        }
    }
}
