package com.fenlerel.pdf.ui.text;

import android.text.Editable;
import android.view.inputmethod.BaseInputConnection;

/**
 * The keyboard's connection to a text being edited on a page: it edits the text editor's buffer,
 * and each finished change goes on to the annotation or field.
 */
public final class TextInputConnection extends BaseInputConnection
{
    private final TextEditor editor;

    TextInputConnection(TextEditor editor)
    {
        super(editor.view, true);
        this.editor = editor;
    }

    @Override
    public Editable getEditable()
    {
        return editor.getEditable();
    }

    @Override
    public boolean endBatchEdit()
    {
        boolean result = super.endBatchEdit();
        editor.commit();
        return result;
    }

    @Override
    public boolean commitText(CharSequence text, int newCursorPosition)
    {
        boolean result = super.commitText(text, newCursorPosition);
        editor.commit();
        return result;
    }

    @Override
    public boolean deleteSurroundingText(int beforeLength, int afterLength)
    {
        boolean result = super.deleteSurroundingText(beforeLength, afterLength);
        editor.commit();
        return result;
    }

    public static int getComposingSpanStart(Editable text)
    {
        return BaseInputConnection.getComposingSpanStart(text);
    }

    public static int getComposingSpanEnd(Editable text)
    {
        return BaseInputConnection.getComposingSpanEnd(text);
    }
}
