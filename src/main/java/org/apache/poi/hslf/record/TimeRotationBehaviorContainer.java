/*
 * Declares a rotation behavior to the shared behavior-container base. i() names the rotation
 * atom's record type and k() gives a fresh TimeRotationBehaviorAtom. The child hook keeps nothing,
 * so aS_() lists no extra records.
 */
package org.apache.poi.hslf.record;

/**
 * A rotation behavior.
 */
public class TimeRotationBehaviorContainer extends AbstractBehaviorContainer<TimeRotationBehaviorAtom> {


    public TimeRotationBehaviorContainer() {
        super(Type.ROTATION);
    }

    protected TimeRotationBehaviorContainer(byte[] source, int start, int len) {
        super(source, start, len, Type.ROTATION);
    }

    @Override
    protected void a(Record child) {
        // the atom holds the angles
    }

    @Override
    public long getRecordType() {
        return RecordTypes.TimeRotationBehaviorContainer.typeID;
    }

    @Override
    public long i() {
        return RecordTypes.TimeRotationBehaviorAtom.typeID;
    }

    @Override
    public AbstractBehaviorAtom k() {
        return new TimeRotationBehaviorAtom();
    }

    /**
     * No extra child records: the child hook stores none, so there is nothing to list.
     */
    @Override
    protected Record[] aS_() {
        return new Record[] {};
    }

}
