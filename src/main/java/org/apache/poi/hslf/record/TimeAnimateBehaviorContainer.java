/*
 * Animate behavior container. During reading, each child is handed to a, which files the value
 * list and the by, from and to variants, and aS_ answers them in that order. The setters store a
 * record and then call a on the behavior atom's data at offset 4, with index 0, 1, 2 or 4.
 */
package org.apache.poi.hslf.record;

/**
 * An animate behavior: its atom, the values it goes through, and its by, from and to values.
 */
public class TimeAnimateBehaviorContainer extends AbstractBehaviorContainer<TimeAnimateBehaviorAtom> {
    public TimeAnimationValueList _animationValues;
    public TimeVariantAtom _by;
    public TimeVariantAtom _from;
    public TimeVariantAtom _to;

    public TimeAnimateBehaviorContainer() {
        super(Type.ANIMATE);
    }

    protected TimeAnimateBehaviorContainer(byte[] source, int start, int len) {
        super(source, start, len, Type.ANIMATE);
    }

    /**
     * A TimeVariantAtom with instance 1 becomes by, 2 becomes from and 3 becomes to. Any other
     * instance, and any record of another type, is ignored, and a later duplicate replaces an
     * earlier one.
     */
    @Override
    protected void a(Record child) {
        if (child instanceof TimeAnimationValueList) _animationValues = (TimeAnimationValueList) child;
        else if (child instanceof TimeVariantAtom) {
            int instance = ((TimeVariantAtom) child)._recordInstance;
            if (instance == 1) _by = (TimeVariantAtom) child;
            else if (instance == 2) _from = (TimeVariantAtom) child;
            else if (instance == 3) _to = (TimeVariantAtom) child;
        }
    }

    @Override
    public long getRecordType() {
        return RecordTypes.TimeAnimateBehaviorContainer.typeID;
    }

    /**
     * The type of the atom this container pairs with.
     */
    @Override
    public long i() {
        return RecordTypes.TimeAnimateBehaviorAtom.typeID;
    }

    /**
     * A blank atom of that type.
     */
    @Override
    public AbstractBehaviorAtom k() {
        return new TimeAnimateBehaviorAtom();
    }

    /**
     * The records in order: value list, by, from, to. Fields still unset appear as null entries.
     */
    @Override
    protected Record[] aS_() {
        return new Record[] {_animationValues, _by, _from, _to};
    }

    /** Sets the by value. */
    public final void a(TimeVariantAtom by) {
        _by = by;
        a(_behaviorAtom._data, 4, 0, true);
    }

    /** Sets the from value. */
    public final void b(TimeVariantAtom from) {
        _from = from;
        a(_behaviorAtom._data, 4, 1, true);
    }

    /** Sets the to value. */
    public final void c(TimeVariantAtom to) {
        _to = to;
        a(_behaviorAtom._data, 4, 2, true);
    }

    /** Adds a value the animation goes through. */
    public final void a(TimeAnimationValueList.TAVEntry entry) {
        // The list is created on first use, so a container built or read without one gains it
        // here.
        if (_animationValues == null) _animationValues = new TimeAnimationValueList();
        _animationValues._entries.add(entry);
        a(_behaviorAtom._data, 4, 4, true);
    }
}
