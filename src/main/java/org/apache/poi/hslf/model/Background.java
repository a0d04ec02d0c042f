package org.apache.poi.hslf.model;

/**
 * The background of a sheet: a shape covering the whole sheet whose fill is the background's.
 */
public class Background extends Shape {
    public Background() {
        super(1, null);
    }

    protected Background(Background other) {
        super(other);
    }

    @Override
    public Shape l() {
        return new Background(this);
    }

    @Override
    public Boolean E() {
        Boolean filled = super.E();
        return filled == null ? Boolean.TRUE : filled;
    }
}
