/*
 * Undoable change of a shape's fill colour. `applyFill` stores the shape and the new colour,
 * records the shape's position, captures the current fill, and runs `redo`. Colours are kept as
 * RGB `Integer`s, where null means no colour. For a `TableCell`, a null colour applies
 * `Color.DEFAULT_CELL_FILL` instead of turning the fill off, and the cell's `_customFill` flag is
 * also restored on undo.
 */
package com.dalnevia.office.powerpoint.commands;

import com.fenlerel.awt.Color;
import com.fenlerel.util.ColorUtil;

import java.io.IOException;
import java.io.RandomAccessFile;

import org.apache.poi.hslf.model.Shape;
import org.apache.poi.hslf.model.TableCell;
import org.apache.poi.hslf.model.color.PPColor;
import org.apache.poi.hslf.model.color.PPTRGBColor;
import org.apache.poi.hslf.usermodel.SlideShow;

public class ShapeFillChangeCommand extends ShapeChangeCommand
{
    private Integer _newFillColor;
    private Integer _oldFillColor;
    /**
     * Starts true and changes only when `captureOldFill` reads a `TableCell` whose fill is on
     * (`E()` true).
     */
    private boolean _oldHasCustomFill = true;

    @Override
    public final int getCommandType()
    {
        return 32;
    }

    public final void applyFill(Shape shape, Integer fillColor)
    {
        this._shape = shape;
        this._newFillColor = fillColor;
        locateShape(shape);
        // `redo` captures again after `refreshShape`, so the old colour always reflects the state
        // just before each redo.
        captureOldFill();
        redo();
    }

    @Override
    public final void undo()
    {
        refreshShape();
        if (this._oldFillColor != null)
        {
            this._shape.d(true);
            this._shape.b(new PPTRGBColor(this._oldFillColor.intValue()));
        }
        else if ((this._shape instanceof TableCell))
        {
            // With no recorded colour, a table cell gets the default cell fill, while any other
            // shape has its fill switched off.
            this._shape.b(new PPTRGBColor(Color.DEFAULT_CELL_FILL));
            this._shape.d(true);
        }
        else
        {
            this._shape.d(false);
        }

        // Only a `TableCell` in `captureOldFill` can set this flag to false, so the cast relies on
        // the same position still holding a cell.
        if (!this._oldHasCustomFill)
            ((TableCell)this._shape)._customFill = false;

        this._shape.c(true);
    }

    @Override
    public final void redo()
    {
        refreshShape();
        captureOldFill();
        if (this._newFillColor != null)
        {
            this._shape.d(true);
            this._shape.b(new PPTRGBColor(this._newFillColor.intValue()));

            this._shape.a((short)384, Integer.valueOf(0));
        }
        else if ((this._shape instanceof TableCell))
        {
            this._shape.b(new PPTRGBColor(Color.DEFAULT_CELL_FILL));
            this._shape.d(true);
        }
        else
        {
            this._shape.d(false);
        }
        // Every table cell is marked `_customFill` on redo, even when the new colour is null.
        if ((this._shape instanceof TableCell))
            ((TableCell)this._shape)._customFill = true;

        this._shape.c(true);
    }

    private void captureOldFill()
    {
        this._oldFillColor = null;
        // When `E()` is false the old colour stays null, so `undo` takes the no-colour branch.
        if (!this._shape.E())
            return;

        if ((this._shape instanceof TableCell))
            this._oldHasCustomFill = ((TableCell)this._shape)._customFill;

        PPColor color = this._shape.ag();
        if (color != null)
            this._oldFillColor = ColorUtil.toRgb(color.a(this._shape.getSheet()), -1);
    }

    @Override
    public final void save(RandomAccessFile file) throws IOException
    {
        super.save(file);
        // New colour first, then old; `load` reads them in this order. `_oldHasCustomFill` is not
        // written, so after `load` it keeps its default until `redo` captures again.
        writeColor(file, this._newFillColor);
        writeColor(file, this._oldFillColor);
    }

    private static void writeColor(RandomAccessFile file, Integer color) throws IOException
    {
        file.writeBoolean(color != null);
        if (color != null)
            file.writeInt(color.intValue());
    }

    @Override
    public final void load(SlideShow slideShow, RandomAccessFile file) throws IOException
    {
        super.load(slideShow, file);
        if (file.readBoolean())
            this._newFillColor = Integer.valueOf(file.readInt());
        if (file.readBoolean())
            this._oldFillColor = Integer.valueOf(file.readInt());
    }
}
