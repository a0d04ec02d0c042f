/*
 * Builds the sheet's row table from a record stream and writes it back in blocks. ROW records are
 * kept by row number in a TreeMap and cells go to a ValueRecordsAggregate; each formula first gets
 * its own tokens from the SharedValueManager. On write, every row that has a ROW record or at
 * least one cell is emitted, with missing ROW records made on the fly and column spans recomputed
 * from the cells.
 */
package org.apache.poi.hssf.record.aggregates;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import org.apache.poi.hssf.a.RecordStream;
import org.apache.poi.hssf.a.InternalWorkbook;
import org.apache.poi.hssf.record.CellValueRecordInterface;
import org.apache.poi.hssf.record.DBCellRecord;
import org.apache.poi.hssf.record.FormulaRecord;
import org.apache.poi.hssf.record.Record;
import org.apache.poi.hssf.record.RowRecord;
import org.apache.poi.hssf.record.StringRecord;

/**
 * The rows and cells of a sheet. They are written in blocks of 32 rows: the ROW records, the cells, and a
 * DBCELL pointing back at both.
 */
public final class RowRecordsAggregate extends RecordAggregate {
    private static final int BLOCK = 32;
    public final TreeMap<Integer, RowRecord> rows = new TreeMap<>();
    /** The rows in order. */
    public final Iterable<RowRecord> _rowRecords = rows.values();
    public final ValueRecordsAggregate _valuesAgg = new ValueRecordsAggregate();
    public final SharedValueManager _sharedValueManager;

    public RowRecordsAggregate() {
        // The manager built from an empty list has no groups.
        this._sharedValueManager = SharedValueManager.a;
    }

    /** Reads the row and cell records of the stream. */
    public RowRecordsAggregate(RecordStream stream, SharedValueManager shared) {
        this._sharedValueManager = shared;
        // Reads to the end of the stream and skips records that are neither rows nor cells; a
        // second ROW record for the same number replaces the first.
        while (stream.hasNext()) {
            Record r = stream.getNext();
            if (r instanceof RowRecord) {
                RowRecord row = (RowRecord) r;
                rows.put(row.field_1_row_number, row);
            } else if (r instanceof FormulaRecord) {
                FormulaRecord formula = (FormulaRecord) r;
                shared.resolve(formula);
                // A STRING record is taken only when it directly follows its FORMULA; the
                // aggregate's constructor then decides whether to keep it.
                StringRecord text = stream.peekNext() instanceof StringRecord ? (StringRecord) stream.getNext() : null;
                _valuesAgg.insert(new FormulaRecordAggregate(formula, text));
            } else if (r instanceof CellValueRecordInterface) {
                _valuesAgg.insert((CellValueRecordInterface) r);
            }
        }
    }

    /** Adds a cell. */
    public void a(CellValueRecordInterface cell) {
        _valuesAgg.insert(cell);
    }

    /** Removes a cell. */
    public void b(CellValueRecordInterface cell) {
        _valuesAgg.remove(cell);
    }

    /** The row's record, or null. */
    public RowRecord a(int row) {
        return rows.get(row);
    }

    /** Adds a row, replacing one of its number. */
    public void a(RowRecord row) {
        rows.put(row.field_1_row_number, row);
    }

    /** Removes a row. */
    public void b(RowRecord row) {
        rows.remove(row.field_1_row_number);
    }

    /** The row numbers that have a row record or cells. */
    private List<Integer> rowNumbers() {
        java.util.TreeSet<Integer> numbers = new java.util.TreeSet<>(rows.keySet());
        CellValueRecordInterface[][] cells = _valuesAgg.records;
        for (int r = 0; r < cells.length; r++) {
            // A row whose cells were all removed holds only null slots, so it gets a null span and
            // drops out unless it has a ROW record.
            if (_valuesAgg.columnSpan(r) != null)
                numbers.add(r);
        }
        return new ArrayList<>(numbers);
    }

    @Override
    protected List<Record> records(InternalWorkbook context) {
        List<Record> out = new ArrayList<>();
        List<Integer> numbers = rowNumbers();
        for (int start = 0; start < numbers.size(); start += BLOCK) {
            List<Integer> block = numbers.subList(start, Math.min(numbers.size(), start + BLOCK));
            int rowsSize = 0;
            for (int number : block) {
                RowRecord row = rows.get(number);
                if (row == null)
                    row = new RowRecord(number);
                int[] span = _valuesAgg.columnSpan(number);
                // This writes into the stored ROW records, so their spans stay updated after
                // records() returns; a row with no cells gets 0 and 0.
                row.field_2_first_col = (short) (span == null ? 0 : span[0]);
                row.field_3_last_col = (short) (span == null ? 0 : span[1]);
                out.add(row);
                rowsSize += row.b();
            }
            short[] cellOffsets = new short[block.size()];
            int cellsSize = 0;
            // The first offset is rowsSize minus 20, and each later offset is the cell byte count
            // of the row before it. Example: three rows totalling 60 bytes, with 50 bytes of cells
            // in the first row, give offsets 40 and then 50.
            int previous = rowsSize - 20;
            for (int k = 0; k < block.size(); k++) {
                cellOffsets[k] = (short) previous;
                int rowCells = 0;
                for (Record cell : _valuesAgg.rowRecords(block.get(k), context)) {
                    out.add(cell);
                    rowCells += cell.b();
                }
                previous = rowCells;
                cellsSize += rowCells;
            }
            // The DBCELL gets the block's total of ROW and cell bytes, for example 60 + 130 = 190.
            out.add(new DBCellRecord(rowsSize + cellsSize, cellOffsets));
        }
        return out;
    }
}
