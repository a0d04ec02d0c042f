package com.dalnevia.office.ui;

import com.dalnevia.office.pdf.FontRegistry;
import com.fenlerel.pdf.PDFError;
import com.fenlerel.pdf.ui.Utils;
import com.fenlerel.pdf.ui.annotation.editor.AnnotationEditor;

/**
 * Bold and italic of a free text: the font of the family with the style bit turned on or off.
 */
public final class TextStyleHelper
{
    private TextStyleHelper()
    {
    }

    /**
     * Toggles the style (1 bold, 2 italic) of the editor's font within its family; nothing changes
     * when the family has no font of the new style.
     */
    public static void setStyle(AnnotationEditor editor, String family, int style)
    {
        FontRegistry.FontEntry[] entries = FontRegistry.getFontEntries(family);
        FontRegistry.FontEntry current = FontRegistry.getFontEntry(editor.getFontTypeface());
        if (entries == null || current == null)
            return;
        int index = current.getStyleIndex() ^ style;
        if (index < 0 || index >= entries.length || entries[index] == null || entries[index].postscriptName == null)
            return;
        try
        {
            editor.setFontTypeface(entries[index].postscriptName);
        }
        catch (PDFError e)
        {
            Utils.showError(editor.getContext(), e);
        }
    }
}
