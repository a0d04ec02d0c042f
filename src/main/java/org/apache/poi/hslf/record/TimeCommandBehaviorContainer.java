/*
 * Command behavior container. A TimeVariantAtom child becomes the command, and aS_ answers it as
 * the only extra record. The setter stores a command and then calls a on the behavior atom's data
 * at offset 0 with index 1.
 */
package org.apache.poi.hslf.record;

/**
 * A command behavior: its atom and the command.
 */
public class TimeCommandBehaviorContainer extends AbstractBehaviorContainer<TimeCommandBehaviorAtom> {
    public TimeVariantAtom _command;

    public TimeCommandBehaviorContainer() {
        super(Type.COMMAND);
    }

    protected TimeCommandBehaviorContainer(byte[] source, int start, int len) {
        super(source, start, len, Type.COMMAND);
    }

    @Override
    protected void a(Record child) {
        // Only TimeVariantAtom children count, and when several occur, the last one read becomes
        // the command.
        if (child instanceof TimeVariantAtom) _command = (TimeVariantAtom) child;
    }

    @Override
    public long getRecordType() {
        return RecordTypes.TimeCommandBehaviorContainer.typeID;
    }

    /**
     * The type of the atom this container pairs with.
     */
    @Override
    public long i() {
        return RecordTypes.TimeCommandBehaviorAtom.typeID;
    }

    /**
     * A blank command atom.
     */
    @Override
    public AbstractBehaviorAtom k() {
        return new TimeCommandBehaviorAtom();
    }

    @Override
    protected Record[] aS_() {
        // Holds null when no command was read or set.
        return new Record[] {_command};
    }

    /** Sets the command. */
    public final void a(TimeVariantAtom command) {
        _command = command;
        a(_behaviorAtom._data, 0, 1, true);
    }
}
