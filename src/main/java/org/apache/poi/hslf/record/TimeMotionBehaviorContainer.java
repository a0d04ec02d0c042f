package org.apache.poi.hslf.record;

/**
 * This container specifies the beginning of a Motion animation behavior.
 */
public class TimeMotionBehaviorContainer extends AbstractBehaviorContainer
{
    /**
     * The motion path property.
     */
    public TimeVariantAtom _path;

    /**
     * Creates an empty container.
     */
    public TimeMotionBehaviorContainer()
    {
        super(Type.MOTION);
    }

    /**
     * Constructs the container from the source data.
     *
     * @param source the source data as <code>byte[]</code> object.
     * @param start the start offset into the byte array.
     * @param len the length of the slice in the byte array.
     */
    protected TimeMotionBehaviorContainer(byte[] source, int start, int len) {
        super(source,start,len,Type.MOTION);
    }

    /**
     * Add a child record
     */
    @Override
    protected final void a(Record newRecord)
    {
        // Only a TimeVariantAtom child is kept, as the path; a later one replaces an earlier one,
        // and other types are ignored.
        long type = newRecord.getRecordType();
        if (type == RecordTypes.TimeVariantAtom.typeID) {
            _path = (TimeVariantAtom)newRecord;
        }
    }

    /**
     * @return the record type.
     */
    @Override
    public final long getRecordType()
    {
        return RecordTypes.TimeMotionBehaviorContainer.typeID;
    }

    @Override
    public final long i()
    {
        return RecordTypes.TimeMotionBehaviorAtom.typeID;
    }

    /**
     * _behaviorAtom must already be a TimeMotionBehaviorAtom, so the cast and the path flag update
     * succeed.
     */
    public final void setPath(TimeVariantAtom value) {
        _path = value;
        ((TimeMotionBehaviorAtom)_behaviorAtom).markPathUsed();
    }

    @Override
    protected final Record[] aS_() {
        // The array holds null when no path was set or parsed.
        return new Record[] {_path};
    }

    @Override
    public final AbstractBehaviorAtom k() {
        return new TimeMotionBehaviorAtom();
    }
}
