package org.apache.poi.hssf.a;

import java.util.List;

import org.apache.poi.hssf.record.Record;

/**
 * Reads a list of records one by one, with a look at the next one's id.
 */
public final class RecordStream {
    private final List<? extends Record> records;
    private int next;
    private final int end;

    public RecordStream(List<? extends Record> records, int start) {
        this(records, start, records.size());
    }

    public RecordStream(List<? extends Record> records, int start, int end) {
        this.records = records;
        this.next = start;
        this.end = end;
    }

    public boolean hasNext() {
        return next < end;
    }

    /** The id of the next record, or -1 at the end. */
    public int peekNextSid() {
        return hasNext() ? records.get(next).a() : -1;
    }

    public Record peekNext() {
        return hasNext() ? records.get(next) : null;
    }

    public Record getNext() {
        if (!hasNext())
            throw new IllegalStateException("No more records");
        return records.get(next++);
    }

    /** The index of the next record in the list. */
    public int position() {
        return next;
    }
}
