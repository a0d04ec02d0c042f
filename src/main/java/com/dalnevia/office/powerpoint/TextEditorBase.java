package com.dalnevia.office.powerpoint;

/**
 * What every text editor of the slide keeps: whether the edit was canceled, and whether the text
 * change under way is a paste or a drop (which keep their own languages).
 */
public abstract class TextEditorBase
{
    /** The edit was canceled: nothing of it is written to the shape. */
    public boolean canceled;
    /** The coming text change is a paste. */
    public boolean pasteInProgress;
    /** The coming text change keeps its languages (a drop). */
    public boolean skipLanguageUpdate;

    /** Writes what was typed to the shape. */
    public abstract void commitPendingChanges();

    /** Forgets formatting chosen for text not typed yet. */
    public abstract void clearPendingSpans();

    /** Runs the spell check that waits for the typing to pause right away. */
    public abstract void flushPendingRefresh();

    public void beforeTextChanged(CharSequence text, int start, int count, int after)
    {
    }

    /** The edit ends: what was typed is written to the shape and checked (the editor is let go next). */
    public final void flushTextChange()
    {
        if (!canceled)
            commitPendingChanges();
        flushPendingRefresh();
    }

    /** A new text is edited: no formatting waits for it. */
    public final void resetFormatting()
    {
        canceled = false;
        clearPendingSpans();
    }

    /** The text edited so far is written before another is edited. */
    public final void applyFormatting()
    {
        if (!canceled)
            commitPendingChanges();
    }
}
