/*
 * Reads and writes the shared string table. Reading takes the reference count, then the unique
 * count, then each string in turn. Within a string the character width can switch wherever the
 * stream reports a record boundary. Writing rebuilds the whole byte image each time through
 * bytes() and Chunker. The head and each string are cut into the record and CONTINUE records so no
 * record's data exceeds MAX_DATA, and a string split mid-text resumes after a fresh option byte.
 * dataSize(), writeData(), a() and b() each call bytes(), so each call re-encodes every string.
 */
package org.apache.poi.hssf.record;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.hssf.a.InternalWorkbook;
import org.apache.poi.util.LittleEndian;
import org.apache.poi.util.LittleEndianOutput;

/**
 * The shared strings of a workbook (SST): text with font runs. Written on in CONTINUE records, a string
 * that is cut there goes on after a new option byte.
 */
public final class SSTRecord extends Record {
    public static final short sid = 0xFC;
    private static final int CONTINUE_HEADER = 4;

    /** The strings. */
    public final List<XLUnicodeString> strings = new ArrayList<>();
    /** The number of references to the strings (cells that use them). */
    public int totalCount;

    public SSTRecord() {
    }

    public SSTRecord(RecordInputStream in) {
        totalCount = in.readInt();
        int unique = in.readInt();
        // Stops early when the stream has nothing left, so a unique count larger than the strings
        // present yields a shorter list.
        for (int k = 0; k < unique && in.remaining() > 0; k++)
            strings.add(readString(in));
    }

    private static XLUnicodeString readString(RecordInputStream in) {
        int count = in.readUShort();
        int flags = in.readUByte();
        // Option bit 0x08 means a 16-bit run count follows, and 0x04 means a 32-bit extended-data
        // length follows; both come before the characters.
        int runs = (flags & 0x08) != 0 ? in.readUShort() : 0;
        int ext = (flags & 0x04) != 0 ? in.readInt() : 0;
        boolean wide = (flags & 1) != 0;
        StringBuilder text = new StringBuilder(count);
        for (int i = 0; i < count; i++) {
            // At a record boundary the next piece begins with its own option byte, and its bit 0
            // sets the width for the rest of this string.
            if (in.atBoundary())
                wide = (in.readByte() & 1) != 0;
            text.append(wide ? (char) in.readUShort() : (char) in.readUByte());
        }
        XLUnicodeString s = new XLUnicodeString(text.toString());
        if (runs > 0) {
            int[] pairs = new int[runs * 2];
            for (int k = 0; k < runs; k++) {
                pairs[2 * k] = in.readUShort();
                pairs[2 * k + 1] = in.readUShort();
            }
            s.runs = pairs;
        }
        // Extended data is skipped, capped at what remains; it is not stored, so bytes() never
        // writes it back.
        if (ext > 0)
            in.skip(Math.min(ext, in.remaining()));
        return s;
    }

    @Override
    public short a() {
        return sid;
    }

    /** The record and its CONTINUE records as written. */
    private byte[] bytes() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Chunker chunker = new Chunker(out);
        byte[] head = new byte[8];
        LittleEndian.c(head, 0, totalCount);
        LittleEndian.c(head, 4, strings.size());
        chunker.whole(head);
        for (XLUnicodeString s : strings)
            chunker.string(s);
        chunker.finish();
        return out.toByteArray();
    }

    /** Cuts the data into the record and its CONTINUE records. */
    private static final class Chunker {
        private final ByteArrayOutputStream out;
        private final ByteArrayOutputStream current = new ByteArrayOutputStream();
        private boolean first = true;

        Chunker(ByteArrayOutputStream out) {
            this.out = out;
        }

        private int room() {
            return MAX_DATA - current.size();
        }

        private void flush() {
            byte[] data = current.toByteArray();
            byte[] header = new byte[4];
            // The first chunk carries the SST sid and every later one the CONTINUE sid; each gets
            // a 4-byte header of sid and data length.
            LittleEndian.b(header, 0, first ? sid : ContinueRecord.sid);
            LittleEndian.b(header, 2, data.length);
            out.write(header, 0, 4);
            out.write(data, 0, data.length);
            current.reset();
            first = false;
        }

        /** Bytes that must stay in one record. */
        void whole(byte[] data) {
            // A piece that does not fit in the space left closes the current record first, so the
            // piece lands whole in a fresh one.
            if (data.length > room())
                flush();
            current.write(data, 0, data.length);
        }

        void string(XLUnicodeString s) {
            String text = s.c_3;
            boolean wide = false;
            for (int i = 0; i < text.length(); i++)
                if (text.charAt(i) > 0xFF)
                    wide = true;
            // runs holds (start, font) pairs, so the run count is half its length.
            int runs = s.runs == null ? 0 : s.runs.length / 2;
            byte[] header = new byte[runs > 0 ? 5 : 3];
            LittleEndian.b(header, 0, text.length());
            header[2] = (byte) ((wide ? 1 : 0) | (runs > 0 ? 0x08 : 0));
            if (runs > 0)
                LittleEndian.b(header, 3, runs);
            // For example, with 4 bytes left, a string with runs needs a 5-byte header plus at
            // least one character, so the check below flushes before writing the header.
            int charSize = wide ? 2 : 1;
            // the header and the first character stay together
            if (room() < header.length + (text.isEmpty() ? 0 : charSize))
                flush();
            current.write(header, 0, header.length);
            int i = 0;
            while (i < text.length()) {
                // Counts only whole characters, so a two-byte character is never split across
                // records.
                int fit = room() / charSize;
                if (fit == 0) {
                    flush();
                    // Each record the text spills into starts with a fresh option byte repeating
                    // the width; that byte uses up part of the new record's room.
                    current.write(wide ? 1 : 0);
                    continue;
                }
                int end = Math.min(text.length(), i + fit);
                for (; i < end; i++) {
                    char c = text.charAt(i);
                    current.write(c & 0xFF);
                    if (wide)
                        current.write(c >> 8);
                }
            }
            for (int k = 0; k < runs; k++) {
                byte[] run = new byte[4];
                LittleEndian.b(run, 0, s.runs[2 * k]);
                LittleEndian.b(run, 2, s.runs[2 * k + 1]);
                // Each run's 4 bytes stay together in one record, though a run may start a new
                // record.
                whole(run);
            }
        }

        void finish() {
            flush();
        }
    }

    @Override
    protected int dataSize() {
        // bytes() includes the first record's 4-byte header, so it is subtracted here, and
        // writeData() skips it too; the CONTINUE headers stay inside the data.
        return bytes().length - CONTINUE_HEADER;
    }

    @Override
    protected void writeData(LittleEndianOutput out) {
        byte[] b = bytes();
        out.write(b, CONTINUE_HEADER, b.length - CONTINUE_HEADER);
    }

    @Override
    public int a(int offset, byte[] data, InternalWorkbook context) {
        byte[] b = bytes();
        // Copies the whole image, first header included, and returns its length; data needs room
        // for b() bytes from offset.
        System.arraycopy(b, 0, data, offset, b.length);
        return b.length;
    }

    @Override
    public int b() {
        return bytes().length;
    }
}
