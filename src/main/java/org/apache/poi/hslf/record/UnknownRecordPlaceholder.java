package org.apache.poi.hslf.record;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.poi.util.LittleEndian;

/**
 * A record of a type this model doesn't read: kept as bytes and written back unchanged.
 */
public final class UnknownRecordPlaceholder extends RecordAtom {
    private final long type;

    UnknownRecordPlaceholder(byte[] source, int start, int len) {
        super(source, start, len);
        type = LittleEndian.b(_header, 2);
    }

    @Override
    public long getRecordType() {
        return type;
    }

    @Override
    public void writeOut(OutputStream out) throws IOException {
        super.writeOut(out);
    }
}
