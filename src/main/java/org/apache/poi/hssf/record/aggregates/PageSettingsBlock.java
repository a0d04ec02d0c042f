package org.apache.poi.hssf.record.aggregates;

import java.util.ArrayList;
import java.util.List;

import org.apache.poi.hssf.a.RecordStream;
import org.apache.poi.hssf.a.InternalWorkbook;
import org.apache.poi.hssf.record.ContinueRecord;
import org.apache.poi.hssf.record.Record;
import org.apache.poi.hssf.record.UnknownRecord;

/**
 * A sheet's page setup: page breaks, header and footer, centring, margins, printer settings; kept as read.
 */
public final class PageSettingsBlock extends RecordAggregate {
    private static final int[] SIDS = {0x1B, 0x1A, 0x14, 0x15, 0x83, 0x84, 0x26, 0x27, 0x28, 0x29, 0x4D, 0xA1, 0xE9, 0x89C};
    private final List<Record> records = new ArrayList<>();

    /** A block with an empty header and footer, no centring and default printer settings. */
    public PageSettingsBlock() {
        records.add(new UnknownRecord(0x14, new byte[0]));
        records.add(new UnknownRecord(0x15, new byte[0]));
        records.add(new UnknownRecord(0x83, new byte[2]));
        records.add(new UnknownRecord(0x84, new byte[2]));
        byte[] setup = new byte[34];
        setup[0] = 1; // letter paper
        setup[2] = 100; // scale
        setup[4] = 1; // first page number
        setup[6] = 1; // fit width
        setup[8] = 1; // fit height
        setup[10] = 4; // options: no printer settings
        setup[16] = 0; // header margin 0.5 inch
        setup[22] = (byte) 0xE0;
        setup[23] = 0x3F;
        setup[30] = (byte) 0xE0;
        setup[31] = 0x3F;
        setup[32] = 1; // copies
        records.add(new UnknownRecord(0xA1, setup));
    }

    /** Reads the run of page setup records at the stream's position. */
    public PageSettingsBlock(RecordStream stream) {
        while (a(stream.peekNextSid()) || stream.peekNextSid() == ContinueRecord.sid && !records.isEmpty())
            records.add(stream.getNext());
    }

    /** Whether the record id is one of a page setup. */
    public static boolean a(int sid) {
        for (int s : SIDS) {
            if (s == sid)
                return true;
        }
        return false;
    }

    @Override
    protected List<Record> records(InternalWorkbook context) {
        return new ArrayList<>(records);
    }
}
