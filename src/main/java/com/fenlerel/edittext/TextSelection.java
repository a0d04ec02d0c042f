package com.fenlerel.edittext;

import android.text.Selection;
import android.text.Spannable;

/** The selection of edited text, kept as spans of the text itself. */
public final class TextSelection
{
    private TextSelection()
    {
    }

    /** Collapses the selection to a position, kept within the text. */
    public static void setSelection(Spannable text, int position)
    {
        Selection.setSelection(text, Math.max(0, Math.min(position, text.length())));
    }
}
