package org.apache.poi.hslf.record;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.poi.BaseRecord;
import org.apache.poi.util.LittleEndian;

/**
 * A record made of child records. A container built in memory may have no children until it is
 * first measured or written.
 */
public abstract class RecordContainer extends Record {
    public byte[] _header;
    protected Record[] _children;

    protected RecordContainer() {
    }

    /** Reads the header and the children of the record at start. */
    protected RecordContainer(byte[] source, int start, int len) {
        _header = new byte[8];
        System.arraycopy(source, start, _header, 0, 8);
        _children = findChildRecords(source, start + 8, len - 8);
    }

    public Record[] getChildRecords() {
        return _children == null ? new Record[0] : _children;
    }

    @Override
    public List<BaseRecord> d() {
        return _children == null ? Collections.<BaseRecord>emptyList()
                : Collections.<BaseRecord>unmodifiableList(Arrays.<BaseRecord>asList(_children));
    }

    /** The first child of a type, or null. */
    public final Record findFirstOfType(long type) {
        for (Record r : getChildRecords()) {
            if (r.getRecordType() == type) return r;
        }
        return null;
    }

    /** The first child of a type, or null. */
    public final Object b(long type) {
        return findFirstOfType(type);
    }

    /** Appends a child. */
    public void b(Record child) {
        List<Record> list = new ArrayList<Record>(Arrays.asList(getChildRecords()));
        list.add(child);
        _children = list.toArray(new Record[list.size()]);
    }

    /** Puts a child after another (at the end when after is null or not a child). */
    public final void a(Record child, Record after) {
        List<Record> list = new ArrayList<Record>(Arrays.asList(getChildRecords()));
        int at = after == null ? -1 : list.indexOf(after);
        list.add(at < 0 ? list.size() : at + 1, child);
        _children = list.toArray(new Record[list.size()]);
    }

    /** Puts a child before another (at the start when before is not a child). */
    public final void c(Record child, Record before) {
        List<Record> list = new ArrayList<Record>(Arrays.asList(getChildRecords()));
        int at = before == null ? -1 : list.indexOf(before);
        list.add(Math.max(0, at), child);
        _children = list.toArray(new Record[list.size()]);
    }

    /** Removes a child; answers whether it was one. */
    public final boolean d(Record child) {
        List<Record> list = new ArrayList<Record>(Arrays.asList(getChildRecords()));
        boolean removed = list.remove(child);
        _children = list.toArray(new Record[list.size()]);
        return removed;
    }

    /** The length of a container with these children, header included. */
    protected static int a(Record[] children) {
        int length = 8;
        if (children != null) {
            for (Record r : children) length += r.a();
        }
        return length;
    }

    @Override
    public int a() {
        return a(_children);
    }

    @Override
    public void writeOut(OutputStream out) throws IOException {
        writeOut(_header[0], _header[1], getRecordType(), getChildRecords(), out);
    }

    /** Writes a container: header with the children's total length, then the children. */
    public static void writeOut(byte b0, byte b1, long type, Record[] children, OutputStream out) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        if (children != null) {
            for (Record r : children) r.writeOut(body);
        }
        byte[] header = new byte[8];
        header[0] = b0;
        header[1] = b1;
        LittleEndian.b(header, 2, (int) type);
        LittleEndian.c(header, 4, body.size());
        out.write(header);
        body.writeTo(out);
    }
}
