/*
 * Colour behavior container whose atom carries all of its data, so it files no extra children and
 * answers an empty record array.
 */
package org.apache.poi.hslf.record;

/**
 * A colour behavior.
 */
public class TimeColorBehaviorContainer extends AbstractBehaviorContainer<TimeColorBehaviorAtom> {


    public TimeColorBehaviorContainer() {
        super(Type.COLOR);
    }

    protected TimeColorBehaviorContainer(byte[] source, int start, int len) {
        super(source, start, len, Type.COLOR);
    }

    /**
     * Every child is ignored, because the by, from and to colours are fields of
     * TimeColorBehaviorAtom.
     */
    @Override
    protected void a(Record child) {
        // the atom holds the colours
    }

    @Override
    public long getRecordType() {
        return RecordTypes.TimeColorBehaviorContainer.typeID;
    }

    /**
     * The type of the atom this container pairs with.
     */
    @Override
    public long i() {
        return RecordTypes.TimeColorBehaviorAtom.typeID;
    }

    /**
     * A blank colour atom.
     */
    @Override
    public AbstractBehaviorAtom k() {
        return new TimeColorBehaviorAtom();
    }

    /**
     * No records besides the atom.
     */
    @Override
    protected Record[] aS_() {
        return new Record[] {};
    }

}
