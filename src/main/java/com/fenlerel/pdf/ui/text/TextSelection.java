package com.fenlerel.pdf.ui.text;

import android.graphics.Point;

import com.fenlerel.pdf.PDFText;

/**
 * A selection over a text: the offsets of its start and end (start &lt;= end) and where its ends
 * show, in the coordinates of the view the text is shown in.
 */
public class TextSelection
{
    public PDFText text;
    public int start;
    public int end;
    /** The bottom left corner of the selection's first character. */
    public final Point startPoint = new Point();
    /** The bottom right corner of the selection's last character. */
    public final Point endPoint = new Point();

    public TextSelection(PDFText text)
    {
        this.text = text;
    }

    public final boolean hasSelection()
    {
        return start != end;
    }
}
