/*
 * Undoable change of a shape's line colour, following the same pattern as the fill command.
 * `g(true)` with `c(PPTRGBColor)` applies a colour, and `g(false)` is used when the colour is
 * null. The shape must be located with `locateShape` or `load` before `undo`/`redo`, because both
 * start with `refreshShape`.
 */
package com.dalnevia.office.powerpoint.commands;

import com.fenlerel.util.ColorUtil;

import java.io.IOException;
import java.io.RandomAccessFile;

import org.apache.poi.hslf.model.Shape;
import org.apache.poi.hslf.model.color.PPColor;
import org.apache.poi.hslf.model.color.PPTRGBColor;
import org.apache.poi.hslf.usermodel.SlideShow;

public class ShapeLineColorChangeCommand extends ShapeChangeCommand
{
    private Integer newLineColor;
    private Integer oldLineColor;

    @Override
    public final int getCommandType()
    {
        return 33;
    }

    public final void applyLineColor(Shape shape, Integer newLineColor)
    {
        this.newLineColor = newLineColor;
        this._shape = shape;
        locateShape(shape);

        // `redo` repeats this capture after `refreshShape`, so the value recorded here is replaced
        // immediately.
        captureOldLineColor();
        redo();
    }

    @Override
    public final void undo()
    {
        refreshShape();
        if (this.oldLineColor != null)
        {
            this._shape.g(true);
            // A recorded old colour turns the line back on with that RGB value; without one, the
            // line is switched off.
            this._shape.c(new PPTRGBColor(this.oldLineColor.intValue()));
        }
        else
        {
            this._shape.g(false);
        }

        this._shape.c(true);
    }

    @Override
    public final void redo()
    {
        refreshShape();

        captureOldLineColor();
        if (this.newLineColor != null)
        {
            this._shape.g(true);
            this._shape.c(new PPTRGBColor(this.newLineColor.intValue()));
        }
        else
        {
            this._shape.g(false);
        }

        this._shape.c(true);
    }

    private void captureOldLineColor()
    {
        this.oldLineColor = null;
        // A shape for which `aa()` is false keeps a null old colour, so `undo` switches the line
        // off.
        if (!this._shape.aa())
            return;

        PPColor color = this._shape.ab();
        if (color != null)
            this.oldLineColor = ColorUtil.toRgb(color.a(this._shape.getSheet()), -1);
    }

    @Override
    public final void save(RandomAccessFile file) throws IOException
    {
        super.save(file);
        // Old colour first, then new (the reverse of the fill command); `load` reads them in the
        // same old-then-new order.
        writeColor(file, this.oldLineColor);
        writeColor(file, this.newLineColor);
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
            this.oldLineColor = Integer.valueOf(file.readInt());
        if (file.readBoolean())
            this.newLineColor = Integer.valueOf(file.readInt());
    }
}
