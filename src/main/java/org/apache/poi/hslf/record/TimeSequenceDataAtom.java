/*
 * Sequence timing atom of 20 bytes: concurrency, next action and previous action as little-endian
 * ints at 0, 4 and 8, and a flags word at 16 whose bits 0 to 2 are read into the three booleans.
 * Only parsing and a short text form are provided.
 */
package org.apache.poi.hslf.record;

import org.apache.poi.util.LittleEndian;

/**
 * How a sequence node runs its children: concurrency, next and previous actions, and flags (bit 0
 * concurrency used, bit 1 next action used, bit 2 previous action used).
 */
public class TimeSequenceDataAtom extends RecordAtom {
    public int _concurrency;
    public int _nextAction;
    public int _previousAction;
    public boolean _fConcurrencyPropertyUsed;
    public boolean _fNextActionPropertyUsed;
    public boolean _fPreviousActionPropertyUsed;

    public TimeSequenceDataAtom() {
        super(0, RecordTypes.TimeSequenceDataAtom.typeID, 20);
    }

    protected TimeSequenceDataAtom(byte[] source, int start, int len) {
        super(source, start, len);
        // Zero-padding to 20 bytes keeps the reads up to offset 16 in range, so absent values read
        // as 0 and absent flags as false.
        if (_data.length < 20) _data = java.util.Arrays.copyOf(_data, 20);
        _concurrency = LittleEndian.c(_data, 0);
        _nextAction = LittleEndian.c(_data, 4);
        _previousAction = LittleEndian.c(_data, 8);
        _fConcurrencyPropertyUsed = a(_data, 16, 0);
        _fNextActionPropertyUsed = a(_data, 16, 1);
        _fPreviousActionPropertyUsed = a(_data, 16, 2);
    }

    @Override
    public long getRecordType() {
        return RecordTypes.TimeSequenceDataAtom.typeID;
    }

    @Override
    public String toString() {
        // Flags are left out of the text. Values 1, 2 and 3 give {concurrency=1, next=2,
        // previous=3} followed by a newline.
        return "{concurrency=" + _concurrency + ", next=" + _nextAction + ", previous=" + _previousAction + "}\n";
    }
}
