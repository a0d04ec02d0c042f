/*
 * Variant list container. The parsed children are filtered into _variants, keeping only
 * TimeVariantAtom records in their order. fields() hands that list to the FieldContainer base as
 * its single field.
 */
package org.apache.poi.hslf.record;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of values (the attribute names a behavior animates).
 */
public class TimeVariantList extends FieldContainer {
    public List<TimeVariantAtom> _variants;

    public TimeVariantList() {
        super(0, RecordTypes.TimeVariantList.typeID);
        _variants = new ArrayList<TimeVariantAtom>();
    }

    protected TimeVariantList(byte[] source, int start, int len) {
        super(source, start, len);
        _variants = new ArrayList<TimeVariantAtom>();
        // Children of other types are skipped, so _variants can be shorter than _children.
        for (Record child : _children) {
            if (child instanceof TimeVariantAtom) _variants.add((TimeVariantAtom) child);
        }
    }

    @Override
    protected Object[] fields() {
        return new Object[] {_variants};
    }

    @Override
    public long getRecordType() {
        return RecordTypes.TimeVariantList.typeID;
    }
}
