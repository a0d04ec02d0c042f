/*
 * Declares a scale behavior to the shared behavior-container base. i() names the scale atom's
 * record type and k() gives a fresh TimeScaleBehaviorAtom. The child hook keeps nothing, so aS_()
 * lists no extra records.
 */
package org.apache.poi.hslf.record;

/**
 * A scale behavior.
 */
public class TimeScaleBehaviorContainer extends AbstractBehaviorContainer<TimeScaleBehaviorAtom> {


    public TimeScaleBehaviorContainer() {
        super(Type.SCALE);
    }

    protected TimeScaleBehaviorContainer(byte[] source, int start, int len) {
        super(source, start, len, Type.SCALE);
    }

    @Override
    protected void a(Record child) {
        // the atom holds the scales
    }

    @Override
    public long getRecordType() {
        return RecordTypes.TimeScaleBehaviorContainer.typeID;
    }

    @Override
    public long i() {
        return RecordTypes.TimeScaleBehaviorAtom.typeID;
    }

    @Override
    public AbstractBehaviorAtom k() {
        return new TimeScaleBehaviorAtom();
    }

    /**
     * Empty, because every scale value sits in the atom rather than in a child record.
     */
    @Override
    protected Record[] aS_() {
        return new Record[] {};
    }

}
