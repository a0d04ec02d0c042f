package org.apache.poi.hslf.model;

/**
 * A text box (shape type 202): text with no outline and no fill unless it names them.
 */
public class TextBox extends TextShape {
    public TextBox(ShapeGroup parent) {
        super(202, parent);
    }

    protected TextBox(int shapeType, ShapeGroup parent) {
        super(shapeType, parent);
    }

    protected TextBox(TextShape other) {
        super(other);
    }

    @Override
    public Shape l() {
        return new TextBox(this);
    }

    @Override
    public Boolean E() {
        Boolean filled = super.E();
        return filled == null ? Boolean.FALSE : filled;
    }
}
