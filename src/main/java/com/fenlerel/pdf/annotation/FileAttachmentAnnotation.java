package com.fenlerel.pdf.annotation;

import org.apache.pdfbox.pdmodel.common.filespecification.PDComplexFileSpecification;
import org.apache.pdfbox.pdmodel.common.filespecification.PDEmbeddedFile;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationFileAttachment;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A file kept in the document, shown as an icon on the page.
 */
public class FileAttachmentAnnotation extends MarkupAnnotation {

    @Override
    protected PDAnnotation newPDAnnotation() {
        return new PDAnnotationFileAttachment();
    }

    private PDComplexFileSpecification spec() throws IOException {
        return (PDComplexFileSpecification) ((PDAnnotationFileAttachment) annotation).getFile();
    }

    public final String getFileName() throws IOException {
        PDComplexFileSpecification spec = spec();
        return spec == null ? null : spec.getFilename();
    }

    public final InputStream getFileStream() throws IOException {
        PDComplexFileSpecification spec = spec();
        PDEmbeddedFile file = spec == null ? null : spec.getEmbeddedFile();
        return file == null ? null : file.createInputStream();
    }

    public final void setFile(String name, byte[] data) throws IOException {
        PDEmbeddedFile file = new PDEmbeddedFile(document.getPDDocument(), new ByteArrayInputStream(data));
        file.setSize(data.length);
        PDComplexFileSpecification spec = new PDComplexFileSpecification();
        spec.setFile(name);
        spec.setFileUnicode(name);
        spec.setEmbeddedFile(file);
        ((PDAnnotationFileAttachment) annotation).setFile(spec);
        changed();
    }
}
