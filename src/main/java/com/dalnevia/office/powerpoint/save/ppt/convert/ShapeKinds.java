package com.dalnevia.office.powerpoint.save.ppt.convert;

import org.apache.poi.hslf.model.Shape;

/**
 * Kinds of shapes the binary format saves apart: drawings of the legacy vector format (VML),
 * which the presentation model reads into none of its shapes.
 */
public final class ShapeKinds {
    private ShapeKinds() {
    }

    public static boolean isVml(Shape shape) {
        return false;
    }
}
