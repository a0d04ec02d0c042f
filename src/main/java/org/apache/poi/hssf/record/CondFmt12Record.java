package org.apache.poi.hssf.record;

import java.util.ArrayList;
import java.util.List;

import org.apache.poi.hssf.b.CellRangeAddress;

/**
 * CFHEADER12: the header of a conditional format of the newer kinds (colour scales, data bars); kept as read.
 */
public final class CondFmt12Record extends UnknownRecord {
    public static final short sid = 0x879;
    private final List<CellRangeAddress> ranges = new ArrayList<>();
    private int rules;

    public CondFmt12Record(RecordInputStream in) {
        super(sid, in.readRemainder());
        RecordInputStream body = new RecordInputStream(sid, _rawData);
        body.skip(12);
        rules = body.readUShort();
        body.readUShort();
        CFHeaderRecord.readRange(body);
        int count = body.readUShort();
        for (int k = 0; k < count; k++)
            ranges.add(CFHeaderRecord.readRange(body));
    }

    /** The number of ranges. */
    public int e() {
        return ranges.size();
    }

    /** The number of rules. */
    public int f() {
        return rules;
    }

    /** The range at index. */
    public CellRangeAddress a(int index) {
        return ranges.get(index);
    }
}
