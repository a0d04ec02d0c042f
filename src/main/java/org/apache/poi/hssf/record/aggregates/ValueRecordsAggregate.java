/*
 * Keeps cells in a jagged array indexed by row and then by column, growing both levels on demand.
 * RowRecordsAggregate uses columnSpan to fill in each ROW record's column range and rowRecords to
 * list a row's cell records, where aggregate cells such as formulas are expanded into their own
 * records.
 */
package org.apache.poi.hssf.record.aggregates;

import java.util.ArrayList;
import java.util.List;

import org.apache.poi.hssf.a.InternalWorkbook;
import org.apache.poi.hssf.record.CellValueRecordInterface;
import org.apache.poi.hssf.record.Record;

/**
 * The cells of a sheet, by row and column (records[row][column], null where there is no cell).
 */
public final class ValueRecordsAggregate {
    public CellValueRecordInterface[][] records = new CellValueRecordInterface[30][];

    public void insert(CellValueRecordInterface cell) {
        int row = cell.e();
        int col = cell.f();
        if (row >= records.length) {
            // The new length is the larger of row + 1 and double the old length: from 30 rows, row
            // 45 gives 60 and row 100 gives 101.
            CellValueRecordInterface[][] grown = new CellValueRecordInterface[Math.max(row + 1, records.length * 2)][];
            System.arraycopy(records, 0, grown, 0, records.length);
            records = grown;
        }
        CellValueRecordInterface[] cells = records[row];
        if (cells == null) {
            // A new row array gets at least 10 slots, and an existing one grows by the same rule
            // as the rows.
            cells = new CellValueRecordInterface[Math.max(col + 1, 10)];
            records[row] = cells;
        } else if (col >= cells.length) {
            CellValueRecordInterface[] grown = new CellValueRecordInterface[Math.max(col + 1, cells.length * 2)];
            System.arraycopy(cells, 0, grown, 0, cells.length);
            cells = grown;
            records[row] = cells;
        }
        // Any cell already at this position is replaced without notice.
        cells[col] = cell;
    }

    public void remove(CellValueRecordInterface cell) {
        int row = cell.e();
        int col = cell.f();
        // The slot is cleared only when it holds this very instance, so a different cell at that
        // position stays.
        if (row < records.length && records[row] != null && col < records[row].length && records[row][col] == cell)
            records[row][col] = null;
    }

    public CellValueRecordInterface get(int row, int col) {
        if (row < 0 || row >= records.length || records[row] == null || col < 0 || col >= records[row].length)
            return null;
        return records[row][col];
    }

    /** First and one-past-last column with a cell in the row, or null when the row has none. */
    public int[] columnSpan(int row) {
        if (row >= records.length || records[row] == null)
            return null;
        CellValueRecordInterface[] cells = records[row];
        int first = -1;
        int last = -1;
        for (int c = 0; c < cells.length; c++) {
            if (cells[c] != null) {
                if (first < 0)
                    first = c;
                last = c;
            }
        }
        // Example: cells at columns 2 and 5 give {2, 6}.
        return first < 0 ? null : new int[]{first, last + 1};
    }

    /** The records of a row's cells in column order. */
    List<Record> rowRecords(int row, InternalWorkbook context) {
        List<Record> list = new ArrayList<>();
        if (row >= records.length || records[row] == null)
            return list;
        for (CellValueRecordInterface cell : records[row]) {
            // Aggregate cells contribute all their records, for example FORMULA followed by
            // STRING, and null slots are skipped.
            if (cell instanceof RecordAggregate)
                list.addAll(((RecordAggregate) cell).records(context));
            else if (cell != null)
                list.add((Record) cell);
        }
        return list;
    }
}
