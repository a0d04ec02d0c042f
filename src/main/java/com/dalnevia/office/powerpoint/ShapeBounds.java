package com.dalnevia.office.powerpoint;

import android.graphics.RectF;

import org.apache.poi.hslf.model.Shape;

/**
 * Shape bounds of the presentation model, from master units (576 to the inch) to points.
 */
public final class ShapeBounds {
    private ShapeBounds() {
    }

    /** Bounds as the model compares them: in points, left above right and top above bottom. */
    public static final class Normalizer {
        private Normalizer() {
        }

        public static RectF normalize(RectF masterUnits) {
            RectF r = new RectF(masterUnits.left / Shape.UNITS_PER_POINT, masterUnits.top / Shape.UNITS_PER_POINT,
                    masterUnits.right / Shape.UNITS_PER_POINT, masterUnits.bottom / Shape.UNITS_PER_POINT);
            r.sort();
            return r;
        }
    }

    /** Bounds compared by the editor: a copy in the same units, left above right and top above bottom. */
    public static final class RectConverter {
        private RectConverter() {
        }

        public static RectF convert(RectF bounds) {
            RectF r = new RectF(bounds);
            r.sort();
            return r;
        }
    }

    /** Master units and the shared clipboard's lengths (EMU, 914400 to the inch). */
    public static final class UnitConverter {
        private static final float EMU_PER_MASTER_UNIT = 914400f / 576f;

        private UnitConverter() {
        }

        public static int toUnits(float masterUnits) {
            return Math.round(masterUnits * EMU_PER_MASTER_UNIT);
        }

        public static int fromUnits(int emu) {
            return Math.round(emu / EMU_PER_MASTER_UNIT);
        }
    }
}
