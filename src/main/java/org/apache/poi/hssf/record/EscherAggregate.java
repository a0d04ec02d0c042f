/*
 * Keeps a sheet's drawing records in one list and hands them back in the same order when the sheet
 * is written.
 */
package org.apache.poi.hssf.record;

import java.util.ArrayList;
import java.util.List;

import org.apache.poi.hssf.a.InternalWorkbook;
import org.apache.poi.hssf.record.aggregates.RecordAggregate;

/**
 * A sheet's drawing records kept together; written as they are.
 */
public final class EscherAggregate extends RecordAggregate {
    private final List<Record> records = new ArrayList<>();

    public EscherAggregate(List<Record> records) {
        // The records are copied into this list, so later changes to the caller's list do not
        // affect the aggregate.
        this.records.addAll(records);
    }

    @Override
    protected List<Record> records(InternalWorkbook context) {
        // Each call returns a new list, so callers cannot add records to or remove them from the
        // held list.
        return new ArrayList<>(records);
    }
}
