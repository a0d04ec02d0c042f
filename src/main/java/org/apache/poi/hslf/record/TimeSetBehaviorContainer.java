/*
 * Set behavior container. It gives the base the set atom's record type and a fresh
 * TimeSetBehaviorAtom, and keeps the TimeVariantAtom child that holds the value set. aS_() lists
 * that value as its one extra record, and l() sets bit 0 of the atom's flags to mark it used.
 */
package org.apache.poi.hslf.record;

/**
 * A set behavior: its atom and the value set.
 */
public class TimeSetBehaviorContainer extends AbstractBehaviorContainer<TimeSetBehaviorAtom> {
    public TimeVariantAtom _to;

    public TimeSetBehaviorContainer() {
        super(Type.SET);
    }

    protected TimeSetBehaviorContainer(byte[] source, int start, int len) {
        super(source, start, len, Type.SET);
    }

    @Override
    protected void a(Record child) {
        // Only a TimeVariantAtom child is kept, and if several appear the last one wins.
        if (child instanceof TimeVariantAtom) _to = (TimeVariantAtom) child;
    }

    @Override
    public long getRecordType() {
        return RecordTypes.TimeSetBehaviorContainer.typeID;
    }

    @Override
    public long i() {
        return RecordTypes.TimeSetBehaviorAtom.typeID;
    }

    @Override
    public AbstractBehaviorAtom k() {
        return new TimeSetBehaviorAtom();
    }

    @Override
    protected Record[] aS_() {
        return new Record[] {_to};
    }

    /** Sets the value. */
    public final void a(TimeVariantAtom to) {
        _to = to;
    }

    /** Marks the value used. */
    public final void l() {
        // Writes straight into the atom's data, so _behaviorAtom must already be set or this
        // throws a NullPointerException. The value setter above does not set this flag, so both
        // calls are needed.
        a(_behaviorAtom._data, 0, 0, true);
    }
}
