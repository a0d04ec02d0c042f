package org.apache.poi.hssf.record.aggregates;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.hssf.a.InternalWorkbook;
import org.apache.poi.hssf.record.Record;
import org.apache.poi.hssf.record.RecordBase;

/**
 * A group of records kept together in a sheet's record list and written as one.
 */
public abstract class RecordAggregate extends RecordBase {

    /** The records of the group in file order. */
    protected abstract List<Record> records(InternalWorkbook context);

    /** Writes the records to the stream, using buffer; offset is the stream position; returns the bytes written. */
    public int a(OutputStream stream, int offset, byte[] buffer, InternalWorkbook context) throws IOException {
        int written = 0;
        for (Record r : records(context)) {
            byte[] data = r.b() <= buffer.length ? buffer : new byte[r.b()];
            int n = r.a(0, data, context);
            stream.write(data, 0, n);
            written += n;
        }
        return written;
    }

    @Override
    public int a(int offset, byte[] data, InternalWorkbook context) {
        int position = offset;
        for (Record r : records(context))
            position += r.a(position, data, context);
        return position - offset;
    }

    @Override
    public int b() {
        int size = 0;
        for (Record r : records(null))
            size += r.b();
        return size;
    }

    static List<Record> list() {
        return new ArrayList<>();
    }
}
