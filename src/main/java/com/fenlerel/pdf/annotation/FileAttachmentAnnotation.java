package com.fenlerel.pdf.annotation;

import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationFileAttachment;

/**
 * A file kept in the document, shown as an icon on the page.
 */
public class FileAttachmentAnnotation extends MarkupAnnotation {

    @Override
    protected PDAnnotation newPDAnnotation() {
        return new PDAnnotationFileAttachment();
    }
}
