package org.apache.poi.hslf.record;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A behavior of an animation node: its own atom, its extra records (values, paths, colours), and
 * the common behavior (TimeBehaviorContainer: target, attribute names, properties).
 */
public abstract class AbstractBehaviorContainer<A extends AbstractBehaviorAtom> extends RecordContainer {
    /** The kinds of behavior. */
    public enum Type {
        ANIMATE, COLOR, EFFECT, MOTION, ROTATION, SCALE, SET, COMMAND
    }

    public final Type _type;
    public AbstractBehaviorAtom _behaviorAtom;
    protected TimeBehaviorContainer _behavior;

    protected AbstractBehaviorContainer(Type type) {
        _type = type;
        _header = a(0, (int) getRecordType());
        _behaviorAtom = k();
        _behavior = new TimeBehaviorContainer();
    }

    protected AbstractBehaviorContainer(byte[] source, int start, int len, Type type) {
        super(source, start, len);
        _type = type;
        for (Record child : super.getChildRecords()) {
            if (child.getRecordType() == i()) _behaviorAtom = (AbstractBehaviorAtom) child;
            else if (child instanceof TimeBehaviorContainer) _behavior = (TimeBehaviorContainer) child;
            else a(child);
        }
        if (_behaviorAtom == null) _behaviorAtom = k();
        if (_behavior == null) _behavior = new TimeBehaviorContainer();
    }

    /** Takes a child record other than the atom and the common behavior. */
    protected void a(Record child) {
    }

    /** The record type of the behavior's atom. */
    public abstract long i();

    /** A new atom of the behavior. */
    public abstract AbstractBehaviorAtom k();

    /** The extra records written after the atom (nulls are left out). */
    protected Record[] aS_() {
        return new Record[0];
    }

    /** The behavior's atom. */
    public final AbstractBehaviorAtom h() {
        return _behaviorAtom;
    }

    /** The common behavior. */
    public final TimeBehaviorContainer f() {
        return _behavior;
    }

    private Record[] children() {
        List<Record> list = new ArrayList<Record>();
        list.add(_behaviorAtom);
        for (Record r : aS_()) {
            if (r != null) list.add(r);
        }
        list.add(_behavior);
        return list.toArray(new Record[list.size()]);
    }

    @Override
    public Record[] getChildRecords() {
        return children();
    }

    @Override
    public int a() {
        return a(children());
    }

    @Override
    public void writeOut(OutputStream out) throws IOException {
        writeOut(_header[0], _header[1], getRecordType(), children(), out);
    }

    /** The record's text form at a nesting level. */
    public String c(int level) {
        return b(level) + _type + " behavior\n" + _behavior.c(level + 1);
    }
}
