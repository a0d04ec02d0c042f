package org.apache.poi.hslf.record;

import java.util.Map;

/**
 * A record that knows where it lies in the document stream, or refers to other records by their
 * offsets there: when the stream is written anew, offsets move and are updated.
 */
public interface PositionDependentRecord {
    /** The offset the record was last read from or written to. */
    int getLastOnDiskOffset();

    void setLastOnDiskOffset(int offset);

    /** Updates the offsets of other records the record holds, by the map of old to new offsets. */
    void updateOtherRecordReferences(Map<Integer, Integer> oldToNewOffsets);

    /** The new offset of an old one, or the old one when it didn't move. */
    static int a(Map<Integer, Integer> oldToNewOffsets, int offset) {
        Integer moved = oldToNewOffsets.get(offset);
        return moved == null ? offset : moved;
    }
}
