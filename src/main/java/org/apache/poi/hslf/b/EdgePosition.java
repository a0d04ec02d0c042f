package org.apache.poi.hslf.b;

/**
 * A table edge position (points) that counts as equal to another within a tenth of a point, so
 * that edges summed along different rows meet.
 */
public final class EdgePosition {
    private static final float TOLERANCE = 0.1f;
    public final float a;

    public EdgePosition(float value) {
        a = value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof EdgePosition && Math.abs(((EdgePosition) o).a - a) < TOLERANCE;
    }

    @Override
    public int hashCode() {
        return 0;
    }
}
