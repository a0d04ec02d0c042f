package org.apache.poi.ddf;

import java.util.ArrayList;
import java.util.List;

import org.apache.poi.BaseRecord;
import org.apache.poi.util.LittleEndian;

/**
 * A record of the drawing (Escher) format: options (version in the low 4 bits, instance above),
 * record id, and a body. Records whose version is 0xF are containers. A record of an id this model
 * doesn't read keeps its body as bytes.
 */
public class EscherRecord extends BaseRecord {
    public short options;
    public short recordId;
    /** The body of a record kept as bytes. */
    protected byte[] _body = new byte[0];

    public EscherRecord() {
    }

    /** Whether the record is a container. */
    public final boolean h() {
        return (options & 0xF) == 0xF;
    }

    public final int getInstance() {
        return (options & 0xFFFF) >>> 4;
    }

    @Override
    public short aU_() {
        return recordId;
    }

    /** Reads the body of len bytes at offset; answers the bytes read. */
    protected int fill(byte[] data, int offset, int len) {
        _body = new byte[Math.max(0, Math.min(len, data.length - offset))];
        System.arraycopy(data, offset, _body, 0, _body.length);
        return _body.length;
    }

    /** The body as bytes. */
    protected byte[] body() {
        return _body;
    }

    @Override
    public byte[] aR_() {
        byte[] body = body();
        byte[] out = new byte[8 + body.length];
        LittleEndian.a(out, 0, options);
        LittleEndian.a(out, 2, recordId);
        LittleEndian.c(out, 4, body.length);
        System.arraycopy(body, 0, out, 8, body.length);
        return out;
    }

    /** The size of the record, header included. */
    public int g() {
        return 8 + body().length;
    }

    /** Reads the records that follow each other in len bytes from offset. */
    public static List<EscherRecord> readRecords(byte[] data, int offset, int len) {
        List<EscherRecord> list = new ArrayList<EscherRecord>();
        int pos = offset;
        int end = Math.min(data.length, offset + len);
        while (pos <= end - 8) {
            EscherRecord r = read(data, pos);
            list.add(r);
            pos += 8 + length(data, pos);
        }
        return list;
    }

    /** Reads the record at offset. */
    public static EscherRecord read(byte[] data, int offset) {
        short options = LittleEndian.a(data, offset);
        short id = LittleEndian.a(data, offset + 2);
        int len = length(data, offset);
        EscherRecord r = create(options, id);
        r.options = options;
        r.recordId = id;
        r.fill(data, offset + 8, len);
        return r;
    }

    /** The body length in the header of the record at offset, cut to the bytes there. */
    private static int length(byte[] data, int offset) {
        return (int) Math.min(LittleEndian.d(data, offset + 4), Math.max(0, data.length - offset - 8));
    }

    private static EscherRecord create(short options, short id) {
        switch (id & 0xFFFF) {
            case 0xF00D: return new EscherTextboxRecord();
            case 0xF00A: return new EscherSpRecord();
            case 0xF009: return new EscherSpgrRecord();
            case 0xF00B: return new EscherOptRecord();
            case 0xF121: return new EscherSecondaryOptRecord();
            case 0xF122: return new EscherTertiaryOptRecord();
            case 0xF00F: return new EscherChildAnchorRecord();
            case 0xF010: return new EscherClientAnchorRecord();
            case 0xF007: return new EscherBSERecord();
            case 0xF008: return new EscherDgRecord();
            case 0xF006: return new EscherDggRecord();
            default:
                if ((options & 0xF) == 0xF) return new EscherContainerRecord();
                if ((id & 0xFFFF) == 0xF011) return new EscherClientDataRecord();
                return new EscherRecord();
        }
    }
}
