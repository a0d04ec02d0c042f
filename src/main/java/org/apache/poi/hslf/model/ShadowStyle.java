package org.apache.poi.hslf.model;

/**
 * Flags of a shape's shadow style properties (0x23F).
 */
public final class ShadowStyle {
    private ShadowStyle() {
    }

    /** Whether the flags turn the shadow on. */
    public static boolean a(int flags) {
        return (flags & 0x2) != 0;
    }
}
