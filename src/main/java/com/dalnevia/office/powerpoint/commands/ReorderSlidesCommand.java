/*
 * Undoable reordering of slides. `redo` applies `_newOrder` and `undo` applies `_oldOrder` through
 * `slideShow.a(order, true)`. `save` writes the new order then the old one, and `load` reads them
 * back in that same sequence, so the two methods must stay in step.
 */
package com.dalnevia.office.powerpoint.commands;

import java.io.IOException;
import java.io.RandomAccessFile;

import org.apache.poi.hslf.usermodel.SlideShow;

public class ReorderSlidesCommand extends PowerPointUndoCommand
{
    @Override
    public final int getCommandType()
    {
        return 1;
    }

    public int[] _newOrder;
    public int[] _oldOrder;
    public SlideShow _slideShow;

    @Override
    public final void redo()
    {
        // A copy of `_newOrder` is passed, so whatever `a()` does with its array cannot alter the
        // stored order; `undo` passes `_oldOrder` itself.
        this._slideShow.a(_newOrder.clone(), true);
    }

    @Override
    public final void undo()
    {
         this._slideShow.a(this._oldOrder, true);
    }

    @Override
    public final void load(SlideShow slideShow, RandomAccessFile file) throws IOException
    {
        this._slideShow = slideShow;
        this._newOrder = ((int[])readObject(file));
        this._oldOrder = ((int[])readObject(file));
    }

    @Override
    public final void save(RandomAccessFile file) throws IOException
    {
        writeObject(file, this._newOrder);
        writeObject(file, this._oldOrder);
    }
}
