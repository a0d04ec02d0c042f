/*
 * Builds a table shape for a slide and places it through redo, so the first insertion and every
 * redo take one path; undo removes that same shape object again.
 */
package com.dalnevia.office.powerpoint.commands.tablecommands;

import com.dalnevia.office.powerpoint.PowerPointContext;
import com.dalnevia.office.powerpoint.commands.ShapeChangeCommand;

import org.apache.poi.hslf.model.PPTXTable;
import org.apache.poi.hslf.model.Slide;
import org.apache.poi.hslf.usermodel.SlideShow;

/**
 * Adds a table of the given columns and rows to a slide; undo takes it away.
 */
public class InsertTableCommand extends ShapeChangeCommand
{
    @Override
    public int getCommandType()
    {
        return 21;
    }

    /** Adds a table to the slide (0-based index). */
    public final void init(int slideIndex, SlideShow presentation, int columns, int rows)
    {
        this._slideShow = presentation;
        // Kept 1-based; undo and redo subtract one to index the slide list.
        this._slideNo = slideIndex + 1;
        Slide slide = presentation.getSlide(slideIndex);
        // createTable takes rows before columns, the reverse of init's order.
        this._shape = PPTXTable.createTable(slide, rows, columns, PowerPointContext.get());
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
        // The listener is told of the added shape only when one is set.
        SlideShow.ShapeListener listener = _slideShow.o;
        if (listener != null)
            listener.a(_shape, false);
    }
}
