package com.dalnevia.office.word.documentModel.properties;

/** The kinds of elements of copied text that carry properties. */
public enum ElementPropertiesType
{
    spanProperties, paragraphProperties
}
