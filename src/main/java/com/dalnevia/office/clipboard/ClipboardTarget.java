package com.dalnevia.office.clipboard;

import com.dalnevia.office.clipboard.text.properties.CGraphicsProperties;
import com.dalnevia.office.clipboard.text.properties.CParagraphProperties;
import com.dalnevia.office.clipboard.text.properties.CSpanProperties;

import java.io.InputStream;

/**
 * Where copied content is written for the other editors to paste: text in runs (text, then the
 * run's properties, then endSpan) and paragraphs (their properties, then endParagraph),
 * hyperlinks around text, and graphics (properties, and a picture's data).
 */
public interface ClipboardTarget
{
    /** Starts writing, forgetting what was there. */
    void open();

    void close();

    void text(CharSequence text);

    void setSpanProperties(CSpanProperties properties);

    void endSpan();

    void setParagraphProperties(CParagraphProperties properties);

    void endParagraph();

    void startHyperlink(String address);

    void endHyperlink();

    void addGraphic(CGraphicsProperties properties);

    /** A picture: its properties, data and MIME type. */
    void addGraphic(CGraphicsProperties properties, InputStream data, String mimeType);
}
