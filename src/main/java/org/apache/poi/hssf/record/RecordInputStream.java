package org.apache.poi.hssf.record;

import java.util.List;

import org.apache.poi.util.LittleEndian;

/**
 * The data of one record, joined with the data of the CONTINUE records that the record owns. Text
 * that runs over a CONTINUE boundary starts again there with its own option byte, as BIFF8 writes it.
 */
public final class RecordInputStream {
    public final short sid;
    private final byte[] data;
    private final int[] boundaries;
    private int position;

    public RecordInputStream(int sid, byte[] data) {
        this(sid, data, new int[0]);
    }

    public RecordInputStream(int sid, byte[] data, int[] boundaries) {
        this.sid = (short) sid;
        this.data = data;
        this.boundaries = boundaries;
    }

    /** Joins a record's data with its continues. */
    public static RecordInputStream join(int sid, List<byte[]> parts) {
        int total = 0;
        for (byte[] part : parts)
            total += part.length;
        byte[] data = new byte[total];
        int[] boundaries = new int[parts.size() - 1];
        int offset = 0;
        for (int i = 0; i < parts.size(); i++) {
            if (i > 0)
                boundaries[i - 1] = offset;
            System.arraycopy(parts.get(i), 0, data, offset, parts.get(i).length);
            offset += parts.get(i).length;
        }
        return new RecordInputStream(sid, data, boundaries);
    }

    public int remaining() {
        return data.length - position;
    }

    public int position() {
        return position;
    }

    private void need(int n) {
        if (position + n > data.length)
            throw new RecordFormatException("Record " + sid + " is too short");
    }

    public byte readByte() {
        need(1);
        return data[position++];
    }

    public int readUByte() {
        return readByte() & 0xFF;
    }

    public short readShort() {
        need(2);
        short v = LittleEndian.a(data, position);
        position += 2;
        return v;
    }

    public int readUShort() {
        return readShort() & 0xFFFF;
    }

    public int readInt() {
        need(4);
        int v = LittleEndian.c(data, position);
        position += 4;
        return v;
    }

    public long readLong() {
        need(8);
        long v = LittleEndian.g(data, position);
        position += 8;
        return v;
    }

    public double readDouble() {
        return Double.longBitsToDouble(readLong());
    }

    public byte[] readBytes(int n) {
        need(n);
        byte[] result = new byte[n];
        System.arraycopy(data, position, result, 0, n);
        position += n;
        return result;
    }

    public byte[] readRemainder() {
        return readBytes(remaining());
    }

    public void skip(int n) {
        need(n);
        position += n;
    }

    /** Reads count characters, one byte each or UTF-16LE; a CONTINUE boundary brings a new option byte. */
    public String readChars(int count, boolean wide) {
        StringBuilder text = new StringBuilder(count);
        for (int i = 0; i < count; i++) {
            if (isBoundary(position) && i > 0) {
                wide = (readByte() & 1) != 0;
            }
            if (wide) {
                text.append((char) readUShort());
            } else {
                text.append((char) readUByte());
            }
        }
        return text.toString();
    }

    /** Whether the next byte starts a CONTINUE record's data. */
    public boolean atBoundary() {
        return isBoundary(position);
    }

    private boolean isBoundary(int at) {
        for (int b : boundaries) {
            if (b == at)
                return true;
        }
        return false;
    }

    /** XLUnicodeString: 16-bit character count, option byte, characters. */
    public String readString() {
        int count = readUShort();
        int flags = readUByte();
        return readChars(count, (flags & 1) != 0);
    }

    /** ShortXLUnicodeString: 8-bit character count, option byte, characters. */
    public String readShortString() {
        int count = readUByte();
        int flags = readUByte();
        return readChars(count, (flags & 1) != 0);
    }

    /** Characters without a count: option byte and count characters. */
    public String readStringOfLength(int count) {
        int flags = readUByte();
        return readChars(count, (flags & 1) != 0);
    }
}
