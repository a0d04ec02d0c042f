package org.apache.poi.ddf;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.BaseRecord;

/**
 * A drawing container: its child records, in order.
 */
public class EscherContainerRecord extends EscherRecord {
    private final List<BaseRecord> children = new ArrayList<BaseRecord>();

    public EscherContainerRecord() {
        options = 0xF;
    }

    public EscherContainerRecord(short id) {
        this();
        recordId = id;
    }

    @Override
    protected int fill(byte[] data, int offset, int len) {
        children.clear();
        children.addAll(EscherRecord.readRecords(data, offset, len));
        return len;
    }

    @Override
    protected byte[] body() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (BaseRecord r : children) {
            byte[] b = r.aR_();
            out.write(b, 0, b.length);
        }
        return out.toByteArray();
    }

    /** The children, which may be changed. */
    @Override
    public List<BaseRecord> d() {
        return children;
    }

    /** The first child of an id, or null. */
    public final BaseRecord b(short id) {
        for (BaseRecord r : children) {
            if (r.aU_() == id) return r;
        }
        return null;
    }

    /** The child at an index. */
    public final BaseRecord a(int index) {
        return children.get(index);
    }

    /** Appends a child. */
    public final void b(BaseRecord child) {
        children.add(child);
    }

    /** The shape record (0xF00A) among the children, or null. */
    public final EscherSpRecord f() {
        return (EscherSpRecord) b((short) 0xF00A);
    }
}
