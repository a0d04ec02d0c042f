package com.dalnevia.office.powerpoint;

import android.graphics.Matrix;
import android.graphics.RectF;

import java.util.List;

import org.apache.poi.hslf.model.PPTXTable;
import org.apache.poi.hslf.model.Shape;
import org.apache.poi.hslf.model.Slide;
import org.apache.poi.hslf.model.TableCell;

/**
 * Finds the shape of a slide at a point (points): the topmost one whose bounds, turned as
 * the shape is, hold the point; and the cell of a table there.
 */
public final class ShapeHitTester
{
    /** The slide searched. */
    public Slide slide;

    /** The topmost shape at the point, or null. */
    public Shape findShapeAt(float x, float y)
    {
        if (slide == null)
            return null;
        List<Shape> shapes = slide._shapes;
        for (int i = shapes.size() - 1; i >= 0; i--)
        {
            Shape shape = shapes.get(i);
            if (contains(shape, x, y))
                return shape;
        }
        return null;
    }

    /** The cell of a table on the slide at the point, or null. */
    public Shape findCellAt(float x, float y)
    {
        Shape shape = findShapeAt(x, y);
        if (!(shape instanceof PPTXTable))
            return null;
        for (TableCell cell : (PPTXTable) shape)
            if (containsCell(x, y, cell, false))
                return cell;
        return null;
    }

    /** Whether a cell (merged away cells too, when asked) holds the point. */
    public boolean containsCell(float x, float y, TableCell cell, boolean merged)
    {
        if (!merged && !cell._visible)
            return false;
        return contains(cell, x, y);
    }

    private static boolean contains(Shape shape, float x, float y)
    {
        // a shape whose editor is open is hidden (_visible) but is still hit: a tap on it goes on
        // editing it
        if (shape == null)
            return false;
        RectF bounds = shape.getAnchor();
        float[] point = {x, y};
        float angle = shape.rotationDegrees();
        if (angle != 0)
        {
            Matrix m = new Matrix();
            m.setRotate(-angle, bounds.centerX(), bounds.centerY());
            m.mapPoints(point);
        }
        // a line has no area: a little around it counts
        if (bounds.width() < 4)
            bounds.inset(-(4 - bounds.width()) / 2, 0);
        if (bounds.height() < 4)
            bounds.inset(0, -(4 - bounds.height()) / 2);
        return bounds.contains(point[0], point[1]);
    }
}
