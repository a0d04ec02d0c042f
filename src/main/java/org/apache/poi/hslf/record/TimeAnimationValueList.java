/*
 * Groups the list's children into time, value and formula entries during reading, and fields lays
 * each entry back out as a triple of records. Entries can be added through _entries after reading.
 */
package org.apache.poi.hslf.record;

import java.util.ArrayList;
import java.util.List;

/**
 * The values an animate behavior goes through: for each, its time, value and formula.
 */
public class TimeAnimationValueList extends FieldContainer {
    /** An entry: time, value and formula. */
    public static final class TAVEntry {
        public TimeAnimationValueAtom _animationValue;
        public TimeVariantAtom _value;
        public TimeVariantAtom _formula;
    }

    public List<TAVEntry> _entries;

    public TimeAnimationValueList() {
        super(0, RecordTypes.TimeAnimationValueList.typeID);
        _entries = new ArrayList<TAVEntry>();
    }

    protected TimeAnimationValueList(byte[] source, int start, int len) {
        super(source, start, len);
        _entries = new ArrayList<TAVEntry>();
        TAVEntry entry = null;
        // Each TimeAnimationValueAtom opens an entry. The first TimeVariantAtom after it becomes
        // the value, and any later one overwrites the formula. Variants before any time atom are
        // dropped, and other record types are ignored.
        for (Record child : _children) {
            if (child instanceof TimeAnimationValueAtom) {
                entry = new TAVEntry();
                entry._animationValue = (TimeAnimationValueAtom) child;
                _entries.add(entry);
            } else if (child instanceof TimeVariantAtom && entry != null) {
                if (entry._value == null) entry._value = (TimeVariantAtom) child;
                else entry._formula = (TimeVariantAtom) child;
            }
        }
    }

    @Override
    protected Object[] fields() {
        List<Record> list = new ArrayList<Record>();
        // Every entry yields exactly three records, with new default records standing in for
        // missing parts. Two entries, one holding only a time, give six records.
        for (TAVEntry e : _entries) {
            list.add(e._animationValue != null ? e._animationValue : new TimeAnimationValueAtom(0));
            list.add(e._value != null ? e._value : new TimeVariantAtom(0, 3, ""));
            list.add(e._formula != null ? e._formula : new TimeVariantAtom(1, 3, ""));
        }
        // The whole list is answered as a single field.
        return new Object[] {list};
    }

    @Override
    public long getRecordType() {
        return RecordTypes.TimeAnimationValueList.typeID;
    }
}
