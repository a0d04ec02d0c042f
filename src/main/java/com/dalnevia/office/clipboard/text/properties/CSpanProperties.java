package com.dalnevia.office.clipboard.text.properties;

import com.dalnevia.office.word.documentModel.properties.ElementProperties;

/** The clipboard's properties of a span of text (font, size, colour, bold, italic, ...). */
public class CSpanProperties extends ElementProperties {
    private static final long serialVersionUID = 1L;
}
