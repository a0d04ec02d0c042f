package com.dalnevia.office.powerpoint.commands;

import org.apache.poi.hslf.model.AutoShape;
import org.apache.poi.hslf.model.Slide;
import org.apache.poi.hslf.usermodel.SlideShow;

/**
 * Adds an auto shape to a slide, placed in its middle; undo takes it away.
 */
public class InsertAutoShapeCommand extends ShapeChangeCommand
{
    @Override
    public int getCommandType()
    {
        return 13;
    }

    /** Adds the shape to the slide (0-based index). */
    public final void init(int slideIndex, SlideShow presentation, AutoShape shape)
    {
        this._slideShow = presentation;
        this._slideNo = slideIndex + 1;
        this._shape = shape;
        presentation.a(shape, 100);
        redo();
    }

    @Override
    public void undo()
    {
        ensureShape();
        _slideShow.a(_slideNo - 1, _shape);
    }

    @Override
    public void redo()
    {
        Slide slide = _slideShow.getSlide(_slideNo - 1);
        slide.a(_shape);
        locateShape(_shape);
        SlideShow.ShapeListener listener = _slideShow.o;
        if (listener != null)
            listener.a(_shape, false);
    }
}
