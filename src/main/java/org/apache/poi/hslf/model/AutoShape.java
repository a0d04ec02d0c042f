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
}
