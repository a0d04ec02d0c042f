package com.dalnevia.office.powerpoint.commands;

import android.graphics.PointF;

import org.apache.poi.hslf.model.AutoShape;

/**
 * Moves a control point of a shape's geometry (an adjust handle): the point before the move and
 * where it went are kept.
 */
public class UpdateShapePathCommand extends ShapeChangeCommand
{
    private int _pointIndex;
    private PointF _oldPoint;
    private PointF _newPoint;

    @Override
    public int getCommandType()
    {
        return 16;
    }

    /** The point of the shape was moved from the original place to where it is now. */
    public final void init(AutoShape shape, int pointIndex, PointF original)
    {
        this._shape = shape;
        locateShape(shape);
        this._pointIndex = pointIndex;
        this._oldPoint = new PointF(original.x, original.y);
        this._newPoint = new PointF(shape.c(pointIndex).x, shape.c(pointIndex).y);
    }

    @Override
    public void undo()
    {
        apply(this._oldPoint);
    }

    @Override
    public void redo()
    {
        apply(this._newPoint);
    }

    private void apply(PointF point)
    {
        refreshShape();
        AutoShape shape = (AutoShape) this._shape;
        shape.a(this._pointIndex, new PointF(point.x, point.y));
        shape.c(true);
    }
}
