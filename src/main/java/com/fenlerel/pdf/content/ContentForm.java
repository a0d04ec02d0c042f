package com.fenlerel.pdf.content;

import com.fenlerel.pdf.PDFError;

/**
 * Content that draws itself into pixels: range.indices holds the ARGB pixels of a
 * range.start x range.end picture.
 */
public abstract class ContentForm extends ContentObject {

    public ContentForm() throws PDFError {
    }

    public abstract void draw(ContentRange range) throws PDFError;
}
