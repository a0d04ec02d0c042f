package com.dalnevia.office.powerpoint.commands;

import java.io.IOException;
import java.io.RandomAccessFile;

import org.apache.poi.hslf.model.Notes;
import org.apache.poi.hslf.model.Slide;
import org.apache.poi.hslf.usermodel.SlideShow;

/**
 * Gives a slide notes of its own (a notes page with a body to type into), made when the user
 * first types notes for it; undo takes them away again.
 */
public class CreateNotesCommand extends PowerPointUndoCommand
{
    public SlideShow _slideShow;
    public int _slideNo;
    public Notes _notes;

    @Override
    public int getCommandType()
    {
        return 20;
    }

    /** Makes the notes of the slide (0-based index) and adds them. */
    public final void init(SlideShow presentation, int slideIndex)
    {
        this._slideShow = presentation;
        this._slideNo = slideIndex + 1;
        this._notes = presentation.b(presentation.getSlide(slideIndex));
        redo();
    }

    @Override
    public void undo()
    {
        Slide slide = this._slideShow.getSlide(this._slideNo - 1);
        slide._notes = null;
        this._slideShow._notes.remove(this._notes);
    }

    @Override
    public void redo()
    {
        Slide slide = this._slideShow.getSlide(this._slideNo - 1);
        slide._notes = this._notes;
        if (!this._slideShow._notes.contains(this._notes))
            this._slideShow.a(this._notes);
    }

    @Override
    public void save(RandomAccessFile file) throws IOException
    {
        file.writeInt(this._slideNo);
    }

    /** Reads the slide back; its notes are made anew, empty, as when first made. */
    @Override
    public void load(SlideShow presentation, RandomAccessFile file) throws IOException
    {
        this._slideShow = presentation;
        this._slideNo = file.readInt();
        this._notes = presentation.b(presentation.getSlide(this._slideNo - 1));
    }
}
