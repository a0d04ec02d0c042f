package org.apache.poi.hslf.record;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.BaseRecord;
import org.apache.poi.util.LittleEndian;

/**
 * A record of a binary presentation's document stream. Records are read by type into their
 * classes (RecordTypes), anything else into UnknownRecordPlaceholder, and written back with
 * writeOut.
 */
public abstract class Record extends BaseRecord {
    public abstract long getRecordType();

    public abstract void writeOut(OutputStream out) throws IOException;

    @Override
    public final short aU_() {
        return (short) getRecordType();
    }

    @Override
    public byte[] aR_() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            writeOut(out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    /** The length of the record in bytes, header included. */
    public int a() {
        return aR_().length;
    }

    /** The records that follow each other in len bytes from start. */
    public static Record[] findChildRecords(byte[] b, int start, int len) {
        List<Record> children = new ArrayList<Record>();
        int pos = start;
        int end = Math.min(b.length, start + len);
        while (pos <= end - 8) {
            long type = LittleEndian.b(b, pos + 2);
            int rlen = (int) LittleEndian.d(b, pos + 4);
            if (rlen < 0 || pos + 8 + rlen > b.length) {
                rlen = Math.max(0, b.length - pos - 8);
            }
            Record r = createRecordForType(type, b, pos, 8 + rlen);
            if (r != null) children.add(r);
            pos += 8 + rlen;
        }
        return children.toArray(new Record[children.size()]);
    }

    /** The record of a type at start, in the class that type has, or a placeholder. */
    public static Record createRecordForType(long type, byte[] b, int start, int len) {
        Class<? extends Record> c = RecordTypes.recordHandlingClass((int) type);
        if (c != null) {
            try {
                Constructor<? extends Record> ctor = c.getDeclaredConstructor(byte[].class, int.class, int.class);
                ctor.setAccessible(true);
                return ctor.newInstance(b, start, len);
            } catch (Exception e) {
                Log.w("Record", "record of type " + type + " kept unread", e);
            }
        }
        return new UnknownRecordPlaceholder(b, start, len);
    }

    /** A header: version, instance, type and body length. */
    protected static byte[] a(int version, int instance, int type, int length) {
        byte[] header = new byte[8];
        LittleEndian.b(header, 0, (version & 0xF) | instance << 4);
        LittleEndian.b(header, 2, type);
        LittleEndian.c(header, 4, length);
        return header;
    }

    /** The header of a container (version 0xF) of an instance and type; its length is set on writing. */
    protected static byte[] a(int instance, int type) {
        return a(0xF, instance, type, 0);
    }

    /** Whether bit of the 32-bit flags at offset is set. */
    public static boolean a(byte[] data, int offset, int bit) {
        return (LittleEndian.c(data, offset) & 1 << bit) != 0;
    }

    /** Sets or clears bit of the 32-bit flags at offset. */
    public static void a(byte[] data, int offset, int bit, boolean value) {
        int flags = LittleEndian.c(data, offset);
        LittleEndian.c(data, offset, value ? flags | 1 << bit : flags & ~(1 << bit));
    }

    /** Indentation of a nesting level in the records' text form. */
    protected static String b(int level) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < level; i++) sb.append("  ");
        return sb.toString();
    }
}
