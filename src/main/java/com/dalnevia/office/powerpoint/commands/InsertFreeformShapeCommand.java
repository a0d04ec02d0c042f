package com.dalnevia.office.powerpoint.commands;

import org.apache.poi.hslf.model.Shape;
import org.apache.poi.hslf.model.Slide;
import org.apache.poi.hslf.usermodel.SlideShow;

/**
 * Adds a drawn shape (a stroke of the pen) to a slide. Undone or redone quietly, the
 * presentation's listener does not hear of it: several strokes undone together tell it once.
 */
public class InsertFreeformShapeCommand extends IgnoreChildrenShapeChangeCommand
{
    private Shape _inserted;

    @Override
    public int getCommandType()
    {
        return 17;
    }

    /** Adds the shape to the slide (0-based index). */
    public final void insertShape(int slideIndex, SlideShow presentation, Shape shape)
    {
        this._slideShow = presentation;
        this._slideNo = slideIndex + 1;
        this._inserted = shape;
        redoQuietly();
        locateShape(shape);
        shape.c(true);
    }

    public final Object getInsertedShapeKey()
    {
        return _inserted;
    }

    public final SlideShow getSlideShow()
    {
        return _slideShow;
    }

    /** Joins a bundle of strokes: its shape is found by its place from now on. */
    public final void prepareForMultipleInsert()
    {
        locateShape(_inserted);
    }

    public final void undoQuietly()
    {
        Slide slide = _slideShow.getSlide(_slideNo - 1);
        slide._shapes.remove(_inserted);
    }

    public final void redoQuietly()
    {
        Slide slide = _slideShow.getSlide(_slideNo - 1);
        if (!slide._shapes.contains(_inserted))
            slide.a(_inserted);
    }

    @Override
    public void undo()
    {
        _slideShow.a(_slideNo - 1, _inserted);
    }

    @Override
    public void redo()
    {
        redoQuietly();
        _inserted.c(true);
    }
}
