package org.apache.poi.hslf.model;

import android.graphics.RectF;

import com.fenlerel.awt.Graphics;

import java.util.ArrayList;
import java.util.List;

/**
 * A group of shapes. Its children are anchored in the group's own coordinate space (the child
 * anchor), which is mapped onto the group's anchor when drawn.
 */
public class ShapeGroup extends Shape {
    public List<Shape> _shapes = new ArrayList<Shape>();
    public RectF _childAnchor;

    public ShapeGroup() {
        super(-4093, null);
    }

    protected ShapeGroup(ShapeGroup other) {
        super(other);
        _childAnchor = other._childAnchor == null ? null : new RectF(other._childAnchor);
        for (Shape s : other._shapes) {
            Shape copy = s.l();
            copy._parent = this;
            _shapes.add(copy);
        }
    }

    /** Sets the coordinate space of the children. */
    public final void b(RectF childAnchor) {
        _childAnchor = new RectF(childAnchor);
    }

    /** The coordinate space of the children (the group's own anchor when none is set). */
    public final RectF b() {
        return _childAnchor != null ? new RectF(_childAnchor) : getAnchorInMasterUnits();
    }

    /** The children. */
    public final java.util.List<Shape> e() {
        return _shapes;
    }

    public final void d(Shape shape) {
        if (shape == null) return;
        shape._parent = this;
        _shapes.add(shape);
    }

    @Override
    public void b(Sheet sheet) {
        super.b(sheet);
        for (Shape s : _shapes) s.b(sheet);
    }

    @Override
    public Shape l() {
        return new ShapeGroup(this);
    }

    @Override
    public void a(Graphics graphics, boolean fast) {
        ShapePainter.a(this, graphics, fast);
    }
}
