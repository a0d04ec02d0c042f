package com.dalnevia.office.powerpoint.units;

import org.apache.poi.hslf.model.Shape;

/**
 * Points and the presentation's master units (8 to the point).
 */
public final class UnitConverter {
    private UnitConverter() {
    }

    /** Hundredths of a point as hundredths of a master unit. */
    public static int convertPoints(int hundredthsOfPoint) {
        return hundredthsOfPoint * 8;
    }

    /** Master units as points. */
    public static float toPoints(int masterUnits) {
        return masterUnits / Shape.UNITS_PER_POINT;
    }
}
