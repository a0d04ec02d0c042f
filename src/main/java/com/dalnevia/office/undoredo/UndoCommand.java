package com.dalnevia.office.undoredo;

/**
 * An edit of a document that can be taken back and done again. A command is done once when it is
 * made; the document's undo stack then calls undo and redo on it.
 */
public abstract class UndoCommand
{
    public abstract void undo();

    public abstract void redo();

    /** The command leaves the undo stack for good. */
    public void dispose()
    {
    }
}
