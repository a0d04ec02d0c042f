package org.apache.poi.hslf.b;

/**
 * A table edge position (points) that counts as equal to another within a tenth of a point, so
 * that edges summed along different rows meet.
 */
public final class a_2 {
    private static final float TOLERANCE = 0.1f;
    public final float a;

    public a_2(float value) {
        a = value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof a_2 && Math.abs(((a_2) o).a - a) < TOLERANCE;
    }

    @Override
    public int hashCode() {
        return 0;
    }
}
