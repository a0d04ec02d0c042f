package com.dalnevia.office.powerpoint.commands;

import org.apache.poi.hslf.model.Shape;

/**
 * Deletes one shape of a slide (a stroke of the pen); undo puts it back at its place.
 */
public class DeleteShapeCommand extends IgnoreChildrenShapeChangeCommand
{
    private Shape _deleted;

    @Override
    public int getCommandType()
    {
        return 15;
    }

    /** Deletes the shape. */
    public final void deleteShape(Shape shape)
    {
        this._shape = shape;
        this._deleted = shape;
        locateShape(shape);
        redo();
    }

    /** What the deleted shape is known by: the shape itself. */
    public final Object getDeletedShapeKey()
    {
        return _deleted;
    }

    @Override
    public void undo()
    {
        _slideShow.a(_slideNo - 1, _deleted, _shapeId);
    }

    @Override
    public void redo()
    {
        _slideShow.a(_slideNo - 1, _deleted);
    }
}
