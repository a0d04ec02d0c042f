package com.dalnevia.office.clipboard;

import com.dalnevia.office.clipboard.text.properties.CGraphicsProperties;
import com.dalnevia.office.clipboard.text.properties.CParagraphProperties;
import com.dalnevia.office.clipboard.text.properties.CSpanProperties;

import java.io.InputStream;

/**
 * Where an editor writes what it copies, for the suite's other editors to paste: formatted text
 * (spans and paragraphs with their properties, hyperlinks) and graphics. Writing starts with open()
 * and is kept by close().
 */
public interface ClipboardTarget {

    /** Starts new content (what was there is forgotten). */
    void open();

    /** Keeps what was written. */
    void close();

    /** Text of the current span. */
    void text(String text);

    /** The properties of the current span. */
    void setSpanProperties(CSpanProperties properties);

    /** Ends the current span. */
    void endSpan();

    /** The properties of the current paragraph. */
    void setParagraphProperties(CParagraphProperties properties);

    /** Ends the current paragraph. */
    void endParagraph();

    /** The text from here to endHyperlink() links to the address. */
    void startHyperlink(String address);

    void endHyperlink();

    /** A graphic drawn by its properties alone (a shape). */
    void addGraphic(CGraphicsProperties properties);

    /** A picture: its properties and its image's bytes (the file name tells the image's type); the stream is closed. */
    void addGraphic(CGraphicsProperties properties, InputStream image, String fileName);
}
