package com.dalnevia.office.clipboard;

import com.dalnevia.office.clipboard.text.properties.CGraphicsProperties;
import com.dalnevia.office.word.documentModel.properties.ElementProperties;
import com.dalnevia.office.word.documentModel.properties.ElementPropertiesType;

import java.io.IOException;
import java.io.InputStream;

/** Reads what another editor copied: formatted text and graphics (see ClipboardTarget). */
public interface ClipboardReader {

    void open();

    void close();

    int getTextLength();

    CharSequence getText(int start, int end);

    /** The characters from the position to the end of the span or paragraph that holds it. */
    int howLongIsElementAt(int position, ElementPropertiesType type);

    /** The properties of the span or paragraph at the position, or null. */
    ElementProperties getPropertiesAt(int position, ElementPropertiesType type);

    boolean inHyperlinkRange(int position);

    String getHyperlinkAddress(int position);

    int getGraphicsCount();

    CGraphicsProperties getGraphicProperties(int index);

    /** Whether the graphic has an image. */
    boolean hasStream(int index);

    InputStream getGraphicStream(int index) throws IOException;

    /** The image's type (image/png, ...), or null. */
    String getMimeType(int index);
}
