package com.fenlerel.edittext;

import org.apache.poi.hslf.usermodel.RichTextRun;

/**
 * A span of edited text that carries the look of the presentation's text: the run whose
 * properties it shows and changes.
 */
public interface FormatSpan
{
    /** The run holding the span's properties. */
    RichTextRun getStyle();

    /** A span of the same look, not attached to any text. */
    FormatSpan copy();
}
