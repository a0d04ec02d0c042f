/*
 * Base class for commands that change a single shape. Instead of keeping only a reference, it
 * records where the shape lives so the shape can be resolved again later. For a shape on a
 * `Slide`, that position is the 1-based slide number plus a running index over the slide's shapes,
 * with table cells and group children flattened in. For any other shape, the command looks for a
 * slide whose notes have the shape as `c()[0]`. `save`/`load` persist this position, and
 * `findShape` turns it back into a shape using the same walk order as `findShapeId`.
 */
package com.dalnevia.office.powerpoint.commands;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.List;

import org.apache.poi.hslf.model.Notes;
import org.apache.poi.hslf.model.PPTXTable;
import org.apache.poi.hslf.model.Shape;
import org.apache.poi.hslf.model.ShapeGroup;
import org.apache.poi.hslf.model.Sheet;
import org.apache.poi.hslf.model.Slide;
import org.apache.poi.hslf.usermodel.SlideShow;

public abstract class ShapeChangeCommand extends PowerPointUndoCommand
{
    protected boolean _isSlideShape;
    protected int _slideNo;
    protected int _shapeId;
    protected SlideShow _slideShow;
    /**
     * Cached shape; subclasses replace it through `refreshShape` before acting on it.
     */
    protected Shape _shape = null;

    protected final void locateShape(Shape shape)
    {
        Sheet sheet = shape.getSheet();
        // The owning presentation is taken from the shape's sheet through `g()`.
        this._slideShow = sheet.g();
        if ((sheet instanceof Slide))
        {
            this._isSlideShape = true;
            this._slideNo = ((Slide)sheet)._slideNo;
            findShapeId(shape);
        }
        else
        {
            this._isSlideShape = false;
            // `_slideNo` stays -1 if no slide's notes hold this shape as their first `c()` entry.
            this._slideNo = -1;
            for (Slide slide : this._slideShow._slides)
            {
                Notes notes = slide._notes;
                if ((notes != null) && (notes.c()[0] == shape))
                {
                    this._slideNo = slide._slideNo;

                    break;
                }
            }
        }
    }

    // Counts the shapes (including table cells and group children) that precede the given shape
    protected void findShapeId(Shape shape)
    {
        // Example: with slide shapes [A, Table(c1, c2), B], the indices are A=0, Table=1, c1=2,
        // c2=3, B=4. Searching for B, the four earlier shapes each add 1, then B matches and 4 is
        // kept.
        this._shapeId = 0;

        for (Shape sheetShape : shape.getSheet()._shapes)
        {
            if (advanceShapeId(shape, sheetShape))
                return;
            if ((sheetShape instanceof PPTXTable))
            {
                for (Shape cell : (PPTXTable)sheetShape)
                {
                    // The argument order is swapped compared with the top-level call, but the test
                    // is plain identity, so the result is the same.
                    if (advanceShapeId(cell, shape))
                        return;
                }
            }
            else if ((sheetShape instanceof ShapeGroup))
            {
                for (Shape child : ((ShapeGroup)sheetShape).e())
                {
                    if (advanceShapeId(child, shape))
                        return;
                }
            }
        }
    }

    /**
     * The counter grows only on a mismatch, so on a hit `_shapeId` holds the number of shapes
     * visited before the target.
     */
    protected final boolean advanceShapeId(Shape shape, Shape other)
    {
        if (shape != other)
            this._shapeId += 1;
        return shape == other;
    }

    protected final int getShapeId()
    {
        return this._shapeId;
    }

    protected Shape findShape() {
        if (this._isSlideShape) {
            int i = 0;
            // This walk mirrors `findShapeId`: first the top-level shape, then its table cells or
            // group children. That keeps a stored index pointing to the same position; it returns
            // null if the index runs past the last shape.
            for (Shape shape : this._slideShow.getSlide(this._slideNo - 1)._shapes)
                if (i++ == this._shapeId)
                    return shape;
                else if ((shape instanceof PPTXTable))
                    for (Shape cell : (PPTXTable)shape)
                    {
                        if (i++ == this._shapeId)
                            return cell;
                    }
                else if ((shape instanceof ShapeGroup))
                    for (Shape child : ((ShapeGroup)shape).e())
                        if (i++ == this._shapeId)
                            return child;
            return null;
        }
        // Non-slide shapes resolve to the first `c()` entry of the notes of slide `_slideNo`.
        return this._slideShow._slides.get(this._slideNo - 1)._notes.c()[0];
    }

    /**
     * Indexes only the top-level shapes, unlike `_shapeId`; returns null for notes shapes or an
     * out-of-range index.
     */
    protected final Shape getShapeAt(int index)
    {
        if (this._isSlideShape)
        {
            List<Shape> shapes = this._slideShow.getSlide(this._slideNo - 1)._shapes;
            if ((index < 0) || (index >= shapes.size()))
                return null;
            return shapes.get(index);
        }
        return null;
    }

    @Override
    public void save(RandomAccessFile file) throws IOException
    {
        // Layout: a boolean flag, an int slide number, then an int shape id only for slide shapes.
        // `load` reads the same fields in the same order, and subclasses append their own fields
        // after calling `super`.
        file.writeBoolean(this._isSlideShape);
        file.writeInt(this._slideNo);
        if (this._isSlideShape)
            file.writeInt(this._shapeId);
    }

    @Override
    public void load(SlideShow slideShow, RandomAccessFile file) throws IOException
    {
        this._slideShow = slideShow;
        this._isSlideShape = file.readBoolean();
        this._slideNo = file.readInt();
        if (this._isSlideShape)
            this._shapeId = file.readInt();
    }

    /**
     * Resolves the shape only if none is cached yet, whereas `refreshShape` always looks it up
     * again at the stored position.
     */
    protected final void ensureShape() {
        if (this._shape == null)
            this._shape = findShape();
    }

    protected final void refreshShape() {
        this._shape = findShape();
    }
}
