package org.apache.poi.hssf.a;

import java.util.ArrayList;
import java.util.List;

import org.apache.poi.hssf.record.Record;
import org.apache.poi.hssf.record.aggregates.MergedCellsTable;
import org.apache.poi.hssf.record.aggregates.SharedValueManager;

/**
 * Reads a sheet's row blocks: the ROW and cell records (a), the shared and array formulas they point at
 * (b), and MERGEDCELLS records found among them (c). DBCELL and INDEX records are dropped; they are made
 * again when the sheet is written.
 */
public final class RowBlocksReader {
    private static final int[] ROW_BLOCK_SIDS = {0x208, 0xD7, 0x20B, 0x06, 0x207, 0x4BC, 0x221, 0x236, 0xFD, 0x204, 0x203, 0x201, 0x205, 0xD6, 0xE5};

    public final List<Record> a = new ArrayList<>();
    public final SharedValueManager b;
    public final List<Record> c = new ArrayList<>();

    public RowBlocksReader(RecordStream stream) {
        List<Record> shared = new ArrayList<>();
        while (isRowBlockSid(stream.peekNextSid())) {
            Record r = stream.getNext();
            switch (r.a()) {
                case MergedCellsTable.MERGED_CELLS:
                    c.add(r);
                    break;
                case SharedValueManager.SHARED_FORMULA:
                case SharedValueManager.ARRAY:
                case SharedValueManager.TABLE:
                    shared.add(r);
                    break;
                case 0xD7:
                case 0x20B:
                    break;
                default:
                    a.add(r);
            }
        }
        b = new SharedValueManager(shared);
    }

    static boolean isRowBlockSid(int sid) {
        for (int s : ROW_BLOCK_SIDS) {
            if (s == sid)
                return true;
        }
        return false;
    }
}
