package com.dalnevia.office.powerpoint.commands;

import android.text.Spanned;

import org.apache.poi.hslf.model.TextShape;

/**
 * The first text typed into a slide's new notes: it is undone together with making the notes.
 */
public class UpdateNotesTextCommand extends UpdateSpannableTextCommand
{
    private CreateNotesCommand _notesCommand;

    @Override
    public int getCommandType()
    {
        return 19;
    }

    public final void init(TextShape shape, CharSequence text, CreateNotesCommand notesCommand)
    {
        this._notesCommand = notesCommand;
        setText(shape, (Spanned) text, true);
    }

    @Override
    public void undo()
    {
        super.undo();
        if (this._notesCommand != null)
            this._notesCommand.undo();
    }

    @Override
    public void redo()
    {
        if (this._notesCommand != null)
            this._notesCommand.redo();
        super.redo();
    }
}
