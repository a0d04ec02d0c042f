package org.apache.poi.hslf.model;

import android.graphics.Path;

/**
 * A shape drawn along a path of its own, in the coordinates of its anchor (master units).
 */
public class Freeform extends AutoShape {
    public Path _path = new Path();

    public Freeform(ShapeGroup parent) {
        super(0, parent);
    }

    protected Freeform(Freeform other) {
        super(other);
        _path = new Path(other._path);
    }

    public final void a(Path path) {
        _path = path == null ? new Path() : new Path(path);
    }

    @Override
    public Shape l() {
        return new Freeform(this);
    }

    /** Sets the path from an outline (drawn at the shape's bounds, in a space of 21600 units). */
    public final void a(com.dalnevia.office.OOXML.drawing.PathGeometry geometry) {
        _path = geometry.toPath(new android.graphics.RectF(0, 0, 21600, 21600));
    }
}
