package org.apache.poi.hssf.record.aggregates;

import java.util.ArrayList;
import java.util.List;

import org.apache.poi.hssf.a.RecordStream;
import org.apache.poi.hssf.a.InternalWorkbook;
import org.apache.poi.hssf.record.ColumnInfoRecord;
import org.apache.poi.hssf.record.Record;

/**
 * The COLINFO records of a sheet, in column order.
 */
public final class ColumnInfoRecordsAggregate extends RecordAggregate {
    public final List<ColumnInfoRecord> records = new ArrayList<>();

    public ColumnInfoRecordsAggregate() {
    }

    /** Reads the run of COLINFO records at the stream's position. */
    public ColumnInfoRecordsAggregate(RecordStream stream) {
        while (stream.peekNextSid() == ColumnInfoRecord.sid)
            records.add((ColumnInfoRecord) stream.getNext());
    }

    /** The number of records. */
    public int a() {
        return records.size();
    }

    /** The record at index. */
    public ColumnInfoRecord a(int index) {
        return records.get(index);
    }

    /** The record covering the column, or null. */
    public ColumnInfoRecord c(int column) {
        for (ColumnInfoRecord r : records) {
            if (r.b(column))
                return r;
        }
        return null;
    }

    /** Inserts a record at index. */
    /** Adds a record in column order. */
    public void a(ColumnInfoRecord record) {
        int at = 0;
        while (at < records.size() && records.get(at).field_1_first_col < record.field_1_first_col)
            at++;
        records.add(at, record);
    }

    public void a(int index, ColumnInfoRecord record) {
        records.add(index, record);
    }

    /** Joins the record at index with its neighbours where they are alike and touch. */
    public void b(int index) {
        if (index < 0 || index >= records.size())
            return;
        if (index + 1 < records.size() && joins(records.get(index), records.get(index + 1))) {
            records.get(index).field_2_last_col = records.get(index + 1).field_2_last_col;
            records.remove(index + 1);
        }
        if (index > 0 && joins(records.get(index - 1), records.get(index))) {
            records.get(index - 1).field_2_last_col = records.get(index).field_2_last_col;
            records.remove(index);
        }
    }

    private static boolean joins(ColumnInfoRecord left, ColumnInfoRecord right) {
        return left.field_2_last_col + 1 == right.field_1_first_col && left.field_3_col_width == right.field_3_col_width
                && left.field_4_xf_index == right.field_4_xf_index && left.field_5_options == right.field_5_options
                && left._style == right._style;
    }

    /** Sets the given (non-null) attributes of a record. */
    public static void a(ColumnInfoRecord record, Short xfIndex, Integer width, Integer level, Boolean hidden, Boolean collapsed) {
        if (xfIndex != null)
            record.field_4_xf_index = xfIndex;
        if (width != null)
            record.field_3_col_width = width;
        if (level != null)
            record.outlineLevel(level);
        if (hidden != null)
            record.hidden(hidden);
        if (collapsed != null)
            record.collapsed(collapsed);
    }

    /** A copy of the record. */
    public static ColumnInfoRecord b(ColumnInfoRecord record) {
        return record.copy();
    }

    @Override
    protected List<Record> records(InternalWorkbook context) {
        return new ArrayList<>(records);
    }
}
