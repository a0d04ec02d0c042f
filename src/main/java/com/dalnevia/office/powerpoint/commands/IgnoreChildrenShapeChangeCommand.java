package com.dalnevia.office.powerpoint.commands;

import org.apache.poi.hslf.model.Shape;

/**
 * A shape edit that finds its shape by its place among the slide's own shapes, not counting the
 * cells of tables and the shapes within groups: the place the slide's shape list gives it.
 */
public abstract class IgnoreChildrenShapeChangeCommand extends ShapeChangeCommand
{
    @Override
    protected void findShapeId(Shape shape)
    {
        this._shapeId = shape.getSheet()._shapes.indexOf(shape);
    }

    @Override
    protected Shape findShape()
    {
        return getShapeAt(this._shapeId);
    }
}
