/*
 * Undoable change of a shape's line width, stored as floats. A value of -1 for the old width means
 * the shape had no line. `redo` always switches the line on with `g(true)` and sets the new width;
 * `undo` either restores the old width or switches the line off.
 */
package com.dalnevia.office.powerpoint.commands;

import java.io.IOException;
import java.io.RandomAccessFile;

import org.apache.poi.hslf.model.Shape;
import org.apache.poi.hslf.usermodel.SlideShow;

public class ShapeLineThicknessChangeCommand extends ShapeChangeCommand
{
    private float _oldLineThickness;
    private float _newLineThickness;

    @Override
    public final int getCommandType()
    {
        return 35;
    }

    public final void applyLineThickness(Shape shape, float lineThickness)
    {
        this._shape = shape;
        this._newLineThickness = lineThickness;
        locateShape(this._shape);

        captureOldThickness();
        redo();
    }

    @Override
    public final void undo()
    {
        refreshShape();
        // Example: a shape with no line is given 2.0. Capture records -1, `redo` turns the line on
        // at 2.0, and `undo` sees -1 and turns the line off. A real old width is restored without
        // calling `g(true)`.
        if (this._oldLineThickness != -1.0F)
            this._shape.a((double) this._oldLineThickness);
        else {
            this._shape.g(false);
        }
        this._shape.c(true);
    }

    @Override
    public final void redo()
    {
        refreshShape();

        // Recaptured on each redo, so `undo` restores the width found just before the latest redo.
        captureOldThickness();

        this._shape.g(true);
        this._shape.a((double) this._newLineThickness);

        this._shape.c(true);
    }

    // -1 marks a shape that had no line before the change
    private void captureOldThickness()
    {
        this._oldLineThickness = -1.0F;
        if (!this._shape.aa())
            return;
        // Reached only when `aa()` is true; the width comes from `ae()`.
        this._oldLineThickness = this._shape.ae();
    }

    @Override
    public final void save(RandomAccessFile file) throws IOException
    {
        super.save(file);
        // Old width first, then new; `load` reads the two floats in this order after the base
        // fields.
        file.writeFloat(this._oldLineThickness);
        file.writeFloat(this._newLineThickness);
    }

    @Override
    public final void load(SlideShow slideShow, RandomAccessFile file) throws IOException
    {
        super.load(slideShow, file);
        this._oldLineThickness = file.readFloat();
        this._newLineThickness = file.readFloat();
    }
}
