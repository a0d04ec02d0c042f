/*
 * Effect behavior container. TimeVariantAtom children are split by record instance into effect
 * type and progress, and aS_ answers them in that order. Both setters store their record, but only
 * the effect type setter also calls a on the behavior atom's data at offset 0 with index 1.
 */
package org.apache.poi.hslf.record;

/**
 * An effect behavior: its atom, the effect type and the progress.
 */
public class TimeEffectBehaviorContainer extends AbstractBehaviorContainer<TimeEffectBehaviorAtom> {
    public TimeVariantAtom _effectType;
    public TimeVariantAtom _progress;

    public TimeEffectBehaviorContainer() {
        super(Type.EFFECT);
    }

    protected TimeEffectBehaviorContainer(byte[] source, int start, int len) {
        super(source, start, len, Type.EFFECT);
    }

    @Override
    protected void a(Record child) {
        // Instance 1 is the effect type, and every other instance becomes the progress. So with
        // two variants whose instance is not 1, the later one wins.
        if (child instanceof TimeVariantAtom) {
            if (((TimeVariantAtom) child)._recordInstance == 1) _effectType = (TimeVariantAtom) child;
            else _progress = (TimeVariantAtom) child;
        }
    }

    @Override
    public long getRecordType() {
        return RecordTypes.TimeEffectBehaviorContainer.typeID;
    }

    @Override
    public long i() {
        return RecordTypes.TimeEffectBehaviorAtom.typeID;
    }

    @Override
    public AbstractBehaviorAtom k() {
        return new TimeEffectBehaviorAtom();
    }

    @Override
    protected Record[] aS_() {
        // Unset fields appear as null entries.
        return new Record[] {_effectType, _progress};
    }

    /** Sets the progress. */
    public final void a(TimeVariantAtom progress) {
        // Unlike b, this setter leaves the atom data untouched.
        _progress = progress;
    }

    /** Sets the effect type. */
    public final void b(TimeVariantAtom type) {
        _effectType = type;
        a(_behaviorAtom._data, 0, 1, true);
    }
}
