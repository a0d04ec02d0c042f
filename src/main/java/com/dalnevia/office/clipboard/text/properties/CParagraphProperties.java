package com.dalnevia.office.clipboard.text.properties;

import com.dalnevia.office.word.documentModel.properties.ElementProperties;

/** The clipboard's properties of a paragraph (alignment, indents, spacing). */
public class CParagraphProperties extends ElementProperties {
    private static final long serialVersionUID = 1L;
}
