package com.dalnevia.office.clipboard.text.properties;

import com.dalnevia.office.word.documentModel.properties.ElementProperties;

/** The copied properties of a list level. */
public class CLevelProperties extends ElementProperties
{
    private static final long serialVersionUID = 1L;
}
