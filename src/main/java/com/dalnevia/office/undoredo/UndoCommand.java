package com.dalnevia.office.undoredo;

/**
 * An edit of a document that can be taken back (undo) and done again (redo). The edit is done
 * when the command is made; the history (UndoCommandManager) keeps it.
 */
public abstract class UndoCommand
{
    public abstract void undo();

    public abstract void redo();

    /** The command leaves the history: what it holds is let go. */
    public void release()
    {
    }
}
