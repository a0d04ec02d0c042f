/*
 * Inserts a record into a sheet's record list at an index picked by its type: a MergedCellsTable
 * goes right after the last record with an id in VIEW_SIDS, a PageSettingsBlock goes before the
 * first record with id 0x55 or 0x200, and anything else goes before the final record.
 */
package org.apache.poi.hssf.a;

import java.util.List;

import org.apache.poi.hssf.record.Record;
import org.apache.poi.hssf.record.RecordBase;
import org.apache.poi.hssf.record.aggregates.MergedCellsTable;
import org.apache.poi.hssf.record.aggregates.PageSettingsBlock;

/**
 * Puts a record that a sheet gains later at its place in the sheet's record order.
 */
public final class RecordOrderer {
    /** The view records after which the merged cells follow. */
    private static final int[] VIEW_SIDS = {29, 65, 153, 160, 239, 351, 574};

    private RecordOrderer() {
    }

    public static void addNewSheetRecord(List<RecordBase> records, RecordBase record) {
        // contains compares with equals, so a record already in the list is never added twice.
        if (records.contains(record))
            return;
        records.add(position(records, record), record);
    }

    private static int position(List<RecordBase> records, RecordBase record) {
        int last = records.size() - 1;
        if (record instanceof MergedCellsTable) {
            for (int k = last; k >= 0; k--) {
                RecordBase r = records.get(k);
                if (r instanceof Record && isViewSid(((Record) r).a()))
                    return k + 1;
            }
            return Math.max(0, last);
        }
        if (record instanceof PageSettingsBlock) {
            for (int k = 0; k <= last; k++) {
                RecordBase r = records.get(k);
                if (r instanceof Record && (((Record) r).a() == 0x55 || ((Record) r).a() == 0x200))
                    return k;
            }
        }
        // With five records last is 4, so the new record lands at index 4, just before the final
        // one; an empty list gives -1, which is clamped to index 0.
        return Math.max(0, last);
    }

    private static boolean isViewSid(int sid) {
        for (int s : VIEW_SIDS) {
            if (s == sid)
                return true;
        }
        return false;
    }
}
