package com.dalnevia.office.clipboard;

import com.dalnevia.office.clipboard.text.properties.CGraphicsProperties;
import com.dalnevia.office.word.documentModel.properties.ElementProperties;
import com.dalnevia.office.word.documentModel.properties.ElementPropertiesType;

import java.io.InputStream;
import java.util.List;

/** Reads what was copied: its text with runs and paragraphs, its hyperlinks, its graphics. */
public interface ClipboardReader
{
    void open();

    void close();

    int getTextLength();

    CharSequence getText(int start, int end);

    /** The length of the run or paragraph at a position, from there. */
    int howLongIsElementAt(int position, ElementPropertiesType type);

    /** The properties of the run or paragraph at a position. */
    ElementProperties getPropertiesAt(int position, ElementPropertiesType type);

    List<Integer> getHyperlinkStartPositions();

    int howLongIsHyperlinkRange(int start);

    String getHyperlinkAddress(int start);

    boolean inHyperlinkRange(int position);

    int getGraphicsCount();

    boolean hasStream(int index);

    String getMimeType(int index);

    InputStream getGraphicStream(int index);

    CGraphicsProperties getGraphicProperties(int index);
}
