package org.apache.poi.hslf.model;

/**
 * A shape of a preset geometry (rectangle, ellipse, arrow...) by its type, with text; filled and
 * outlined unless it says otherwise.
 */
public class AutoShape extends TextShape {
    public AutoShape(int shapeType, ShapeGroup parent) {
        super(shapeType, parent);
    }

    protected AutoShape(AutoShape other) {
        super(other);
    }

    @Override
    public Shape l() {
        return new AutoShape(this);
    }

    @Override
    public boolean aa() {
        Object v = a((short) 508);
        return v instanceof Boolean ? (Boolean) v : true;
    }

    @Override
    public Boolean E() {
        Boolean filled = super.E();
        return filled == null ? Boolean.TRUE : filled;
    }

    // --- adjust handles, as the editor moves them (points from the shape's top left)

    private org.apache.poi.hslf.model.ecma376.PresetGeometry geometry() {
        return org.apache.poi.hslf.model.ecma376.PresetGeometry.get(
                org.apache.poi.hslf.model.ecma376.ShapeTypes.getPresetName(getShapeType()));
    }

    private Integer[] adjustValues() {
        Integer[] adjust = new Integer[8];
        for (int i = 0; i < 8; i++) {
            Object v = a((short) (327 + i));
            if (v instanceof Number) adjust[i] = ((Number) v).intValue();
        }
        return adjust;
    }

    private android.graphics.RectF size() {
        android.graphics.RectF r = getAnchor();
        return new android.graphics.RectF(0, 0, r.width(), r.height());
    }

    /** The adjust handles' places. */
    public final java.util.List<android.graphics.PointF> a() {
        org.apache.poi.hslf.model.ecma376.PresetGeometry g = geometry();
        return g == null ? new java.util.ArrayList<android.graphics.PointF>() : g.handles(size(), adjustValues());
    }

    /** The place of an adjust handle. */
    public final android.graphics.PointF c(int index) {
        java.util.List<android.graphics.PointF> handles = a();
        return index >= 0 && index < handles.size() ? handles.get(index) : new android.graphics.PointF();
    }

    /** Moves an adjust handle as near to the point as the geometry lets it. */
    public final void a(int index, android.graphics.PointF point) {
        org.apache.poi.hslf.model.ecma376.PresetGeometry g = geometry();
        if (g == null) return;
        Integer[] adjust = adjustValues();
        g.moveHandle(index, size(), adjust, point);
        for (int i = 0; i < 8; i++) {
            if (adjust[i] != null) a((short) (327 + i), adjust[i]);
        }
    }
}
