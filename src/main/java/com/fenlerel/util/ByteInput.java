package com.fenlerel.util;

/**
 * Reads bytes one by one from an array. A copy reads on from the same position without moving
 * this one.
 */
public final class ByteInput {
    private final byte[] data;
    private final int end;
    private int position;

    public ByteInput(byte[] data) {
        this(data, 0, data.length);
    }

    public ByteInput(byte[] data, int offset, int length) {
        this.data = data;
        this.position = offset;
        this.end = offset + length;
    }

    /**
     * The next byte as 0..255, or -1 at the end.
     */
    public int read() {
        return position < end ? data[position++] & 0xff : -1;
    }

    public ByteInput copy() {
        return new ByteInput(data, position, end - position);
    }
}
