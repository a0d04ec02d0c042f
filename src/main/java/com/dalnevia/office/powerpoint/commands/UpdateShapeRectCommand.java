package com.dalnevia.office.powerpoint.commands;

import android.graphics.RectF;

import com.dalnevia.office.powerpoint.PowerPointContext;

import org.apache.poi.hslf.model.Shape;

/**
 * Moves, resizes or turns a shape: its bounds (points) and rotation (1/65536 degrees) before and
 * after are kept.
 */
public class UpdateShapeRectCommand extends ShapeChangeCommand
{
    private RectF _oldAnchor;
    private int _oldRotation;
    private RectF _newAnchor;
    private int _newRotation;

    @Override
    public int getCommandType()
    {
        return 11;
    }

    /** The shape is to get the bounds (points) and rotation; done by redo. */
    public final void init(Shape shape, RectF bounds, int rotation)
    {
        this._shape = shape;
        locateShape(shape);
        this._oldAnchor = shape.getAnchorInMasterUnits();
        this._oldRotation = shape.L();
        this._newAnchor = new RectF(bounds.left * Shape.UNITS_PER_POINT, bounds.top * Shape.UNITS_PER_POINT,
                bounds.right * Shape.UNITS_PER_POINT, bounds.bottom * Shape.UNITS_PER_POINT);
        this._newRotation = rotation;
    }

    @Override
    public void undo()
    {
        apply(this._oldAnchor, this._oldRotation);
    }

    @Override
    public void redo()
    {
        apply(this._newAnchor, this._newRotation);
    }

    private void apply(RectF anchor, int rotation)
    {
        refreshShape();
        this._shape.a(new RectF(anchor), PowerPointContext.get());
        this._shape.f(rotation);
        this._shape.c(true);
    }
}
