package org.apache.poi.hslf.model;

import org.apache.poi.hslf.model.color.PPColor;

/**
 * A shape that is not a group: it has a geometry, a fill and an outline of its own.
 */
public abstract class SimpleShape extends Shape {
    /** DrawingML's line end types by the binary value (none, triangle, stealth, diamond, oval, arrow). */
    public static final java.util.List<String> k = java.util.Collections.unmodifiableList(
            java.util.Arrays.asList("none", "triangle", "stealth", "diamond", "oval", "arrow"));
    /** DrawingML's line end widths and lengths by the binary value (narrow/short, medium, wide/long). */
    public static final java.util.List<String> l_3 = java.util.Collections.unmodifiableList(
            java.util.Arrays.asList("sm", "med", "lg"));

    protected SimpleShape(int shapeType, ShapeGroup parent) {
        super(shapeType, parent);
    }

    protected SimpleShape(SimpleShape other) {
        super(other);
    }

    /** Sets the line colour. */
    public final void c(PPColor color) {
        a((short) 448, color);
    }

    /** Sets the line colour used where neither the shape nor its master names one. */
    public final void c(short id, PPColor color) {
        if (id == 448) _defaultLineColor = color;
        else getFill().c(color);
    }
}
