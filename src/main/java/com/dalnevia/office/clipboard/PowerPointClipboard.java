package com.dalnevia.office.clipboard;

import android.content.ClipData;

/**
 * The clipboard of the presentation editor's drags: text dragged out of a shape is written here,
 * and the drag carries it as HTML and plain text.
 */
public final class PowerPointClipboard extends SharedClipboard
{
    private static final PowerPointClipboard INSTANCE = new PowerPointClipboard();

    public static PowerPointClipboard getInstance()
    {
        return INSTANCE;
    }

    /**
     * What a drag carries: the HTML and the text (a marker where the text is the editor's own),
     * and the MIME type of the editor's own content when it comes from the editor.
     */
    public static ClipData createClipData(String html, String text, boolean own, String mimeType)
    {
        ClipData data = ClipData.newHtmlText("presentation", text, html);
        if (own && mimeType != null)
            data.addItem(new ClipData.Item(mimeType));
        return data;
    }
}
