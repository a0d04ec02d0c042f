package com.dalnevia.office.powerpoint.commands;

import android.text.Spanned;

import com.fenlerel.edittext.conversion.TextRunConverter;

import org.apache.poi.hslf.model.TextRun;
import org.apache.poi.hslf.model.TextShape;

/**
 * Puts a new text into a shape: the edited text (its spans made runs) or a changed copy of the
 * shape's text. The shape's text before and after are kept, so undo and redo swap them.
 */
public class UpdateSpannableTextCommand extends ShapeChangeCommand
{
    protected TextRun _oldText;
    protected TextRun _newText;
    /** Whether the presentation's listener hears of the new text (the slide's pictures are made again). */
    protected boolean _notify;

    @Override
    public int getCommandType()
    {
        return 10;
    }

    /** Sets the edited text as the shape's text. */
    public final void init(TextShape shape, CharSequence text, boolean notify)
    {
        setText(shape, (Spanned) text, notify);
    }

    public final void setText(TextShape shape, Spanned text, boolean notify)
    {
        TextRun newText = TextRunConverter.toTextRun(new TextRun(shape.getTextRun()), text);
        replace(shape, newText, notify);
    }

    /** Sets a changed copy of the shape's text as its text. */
    public final void init(TextShape shape, TextRun text)
    {
        replace(shape, new TextRun(text), true);
    }

    private void replace(TextShape shape, TextRun newText, boolean notify)
    {
        this._shape = shape;
        locateShape(shape);
        this._oldText = new TextRun(shape.getTextRun());
        this._newText = newText;
        this._notify = notify;
        apply(this._newText);
    }

    @Override
    public void undo()
    {
        refreshShape();
        apply(this._oldText);
    }

    @Override
    public void redo()
    {
        refreshShape();
        apply(this._newText);
    }

    private void apply(TextRun text)
    {
        TextShape shape = (TextShape) this._shape;
        shape.a(new TextRun(text));
        shape.c(this._notify);
    }
}
