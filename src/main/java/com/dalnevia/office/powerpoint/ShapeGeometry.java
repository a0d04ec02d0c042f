package com.dalnevia.office.powerpoint;

import android.graphics.RectF;

import org.apache.poi.hslf.model.Shape;

/** Shape bounds as the editor's views use them. */
final class ShapeGeometry
{
    private ShapeGeometry()
    {
    }

    /** Bounds in master units as points. */
    static final class RectConverter
    {
        private RectConverter()
        {
        }

        static RectF toRectF(RectF masterUnits)
        {
            return new RectF(masterUnits.left / Shape.UNITS_PER_POINT, masterUnits.top / Shape.UNITS_PER_POINT,
                    masterUnits.right / Shape.UNITS_PER_POINT, masterUnits.bottom / Shape.UNITS_PER_POINT);
        }
    }
}
