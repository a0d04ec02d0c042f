/*
 * Writes little-endian numbers, raw bytes and text back to back into a caller's byte array,
 * starting at a given offset. Every write stores at the cursor and then moves it by the bytes
 * written, so values land in call order and position() tells how far the writer got. Numbers go
 * through LittleEndian's put methods. Nothing checks for room, so a write past the end throws
 * ArrayIndexOutOfBoundsException.
 */
package org.apache.poi.util;

/**
 * Writes little-endian values one after another into a byte array.
 */
public final class LittleEndianOutput {
    private final byte[] data;
    private int position;

    public LittleEndianOutput(byte[] data, int offset) {
        this.data = data;
        this.position = offset;
    }

    public int position() {
        return position;
    }

    public void writeByte(int value) {
        data[position++] = (byte) value;
    }

    public void writeShort(int value) {
        // Example: 0x1234 at cursor 5 stores 0x34 at 5 and 0x12 at 6, then the cursor is 7; the
        // cast drops any bits above 16.
        LittleEndian.a(data, position, (short) value);
        position += 2;
    }

    public void writeInt(int value) {
        LittleEndian.c(data, position, value);
        position += 4;
    }

    public void writeLong(long value) {
        LittleEndian.a(data, position, value);
        position += 8;
    }

    public void writeDouble(double value) {
        LittleEndian.a(data, position, value);
        position += 8;
    }

    public void write(byte[] bytes) {
        write(bytes, 0, bytes.length);
    }

    public void write(byte[] bytes, int offset, int length) {
        System.arraycopy(bytes, offset, data, position, length);
        position += length;
    }

    /** Writes the characters one byte each (compressed) or as UTF-16LE. */
    public void writeChars(String text, boolean wide) {
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if (wide) {
                writeShort(ch);
            } else {
                writeByte(ch);
            }
        }
    }
}
