package com.dalnevia.office.clipboard.text.properties;

import com.dalnevia.office.word.documentModel.properties.ElementProperties;

/** The clipboard's properties of a graphic (size, position, rotation, fill and line). */
public class CGraphicsProperties extends ElementProperties {
    private static final long serialVersionUID = 1L;
}
