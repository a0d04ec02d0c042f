package com.dalnevia.office.word.documentModel.properties;

import java.io.Serializable;

/**
 * A value of one property of a document element (a span's font size, a paragraph's alignment, a
 * graphic's width, ...); element properties keep them by number.
 */
public abstract class Property implements Serializable {
    private static final long serialVersionUID = 1L;
}
