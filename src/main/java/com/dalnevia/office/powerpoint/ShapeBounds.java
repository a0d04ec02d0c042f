package com.dalnevia.office.powerpoint;

import android.graphics.RectF;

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
            RectF r = new RectF(masterUnits.left / 8f, masterUnits.top / 8f, masterUnits.right / 8f,
                    masterUnits.bottom / 8f);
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
}
