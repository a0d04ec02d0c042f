package com.dalnevia.office.word.documentModel.properties;

/** The kinds of element whose properties are kept apart: spans of text and paragraphs. */
public enum ElementPropertiesType {
    spanProperties,
    paragraphProperties
}
