package org.apache.poi.util;

/**
 * A bit mask within a packed integer field.
 */
public final class BitField {
    private final int mask;

    public BitField(int mask) {
        this.mask = mask;
    }

    public boolean isSet(int value) {
        return (value & mask) != 0;
    }

    public int set(int value, boolean on) {
        return on ? value | mask : value & ~mask;
    }

    /** The bits of the mask shifted down to bit 0. */
    public int get(int value) {
        return (value & mask) >>> Integer.numberOfTrailingZeros(mask);
    }
}
