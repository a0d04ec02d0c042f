/*
 * Collects merged ranges from raw MERGEDCELLS records and writes them back in chunks. Reading
 * appends to _mergedRegions, so records can come from the stream, from a list, or both. Writing
 * splits the list into records of at most 1027 ranges, each made of a 2-byte count followed by 8
 * bytes per range.
 */
package org.apache.poi.hssf.record.aggregates;

import java.util.ArrayList;
import java.util.List;

import org.apache.poi.hssf.a.RecordStream;
import org.apache.poi.hssf.a.InternalWorkbook;
import org.apache.poi.hssf.b.CellRangeAddress;
import org.apache.poi.hssf.record.Record;
import org.apache.poi.hssf.record.RecordInputStream;
import org.apache.poi.hssf.record.UnknownRecord;
import org.apache.poi.util.LittleEndian;

/**
 * The merged cell ranges of a sheet, written as MERGEDCELLS records of up to 1027 ranges.
 */
public final class MergedCellsTable extends RecordAggregate {
    public static final short MERGED_CELLS = 0xE5;
    private static final int PER_RECORD = 1027;
    public final List<CellRangeAddress> _mergedRegions = new ArrayList<>();

    /** Reads the run of MERGEDCELLS records at the stream's position. */
    public void a(RecordStream stream) {
        // Each record with id 0xE5 here must be an UnknownRecord, or the cast throws
        // ClassCastException.
        while (stream.peekNextSid() == MERGED_CELLS)
            read((UnknownRecord) stream.getNext());
    }

    /** Reads MERGEDCELLS records found among the rows. */
    public void a(List<Record> records) {
        for (Record r : records)
            read((UnknownRecord) r);
    }

    private void read(UnknownRecord record) {
        RecordInputStream in = new RecordInputStream(MERGED_CELLS, record._rawData);
        int count = in.readUShort();
        // The loop stops early when fewer than 8 bytes remain, so a count larger than the data can
        // hold reads only the complete ranges.
        for (int k = 0; k < count && in.remaining() >= 8; k++) {
            int firstRow = in.readUShort();
            int lastRow = in.readUShort();
            int firstCol = in.readUShort();
            int lastCol = in.readUShort();
            _mergedRegions.add(new CellRangeAddress(firstRow, lastRow, firstCol, lastCol));
        }
    }

    /** The number of ranges. */
    public int a() {
        return _mergedRegions.size();
    }

    /** The range at index. */
    public CellRangeAddress a(int index) {
        return _mergedRegions.get(index);
    }

    /** Checks that index names a range. */
    public void b(int index) {
        // Throws for negative indexes and for those at or past a(); with 3 ranges, for example,
        // index 3 fails.
        if (index < 0 || index >= _mergedRegions.size())
            throw new IndexOutOfBoundsException("No merged region " + index);
    }

    @Override
    protected List<Record> records(InternalWorkbook context) {
        List<Record> list = new ArrayList<>();
        for (int start = 0; start < _mergedRegions.size(); start += PER_RECORD) {
            // Example: 2100 ranges give three records with n = 1027, 1027 and 46, holding 8218,
            // 8218 and 370 data bytes.
            int n = Math.min(PER_RECORD, _mergedRegions.size() - start);
            byte[] data = new byte[2 + 8 * n];
            LittleEndian.a(data, 0, (short) n);
            for (int k = 0; k < n; k++) {
                CellRangeAddress range = _mergedRegions.get(start + k);
                // Range k occupies bytes 2 + 8k to 9 + 8k, after the count at offset 0.
                LittleEndian.a(data, 2 + 8 * k, (short) range.a);
                LittleEndian.a(data, 4 + 8 * k, (short) range.c);
                LittleEndian.a(data, 6 + 8 * k, (short) range.b);
                LittleEndian.a(data, 8 + 8 * k, (short) range.d);
            }
            list.add(new UnknownRecord(MERGED_CELLS, data));
        }
        return list;
    }
}
