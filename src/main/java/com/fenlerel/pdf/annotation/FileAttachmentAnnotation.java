/*
 * Embeds a file in a file attachment annotation, reports the attached file's name and copies the
 * embedded bytes out to a stream. setFile builds a complex file specification around a new
 * embedded file in the owning document, and writeFile reads that embedded file back. Both methods
 * turn I/O failures into PDFError.
 */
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

    /**
     * The cast holds because both create and newPDAnnotation pair this class only with a PDFBox
     * file attachment.
     */
    private PDAnnotationFileAttachment attachment() {
        return (PDAnnotationFileAttachment) annotation;
    }

    /** The name of the attached file; "" without one. */
    public final String getFileName() {
        try {
            org.apache.pdfbox.pdmodel.common.filespecification.PDFileSpecification spec = attachment().getFile();
            // A spec with no file name, or one that fails to read, gives an empty string instead
            // of null.
            return spec != null && spec.getFile() != null ? spec.getFile() : "";
        } catch (java.io.IOException e) {
            return "";
        }
    }

    /** Attaches the data read from the stream as the named file. */
    public final void setFile(String name, java.io.InputStream data) throws com.fenlerel.pdf.PDFError {
        try {
            org.apache.pdfbox.pdmodel.common.filespecification.PDEmbeddedFile file =
                    new org.apache.pdfbox.pdmodel.common.filespecification.PDEmbeddedFile(document.getPDDocument(), data);
            org.apache.pdfbox.pdmodel.common.filespecification.PDComplexFileSpecification spec =
                    new org.apache.pdfbox.pdmodel.common.filespecification.PDComplexFileSpecification();
            // The name is set as both the plain and the Unicode file name, and the same embedded
            // file goes under both keys, so a reader using either entry finds it.
            spec.setFile(name);
            spec.setFileUnicode(name);
            spec.setEmbeddedFile(file);
            spec.setEmbeddedFileUnicode(file);
            attachment().setFile(spec);
            // The file name also becomes the annotation's contents.
            annotation.setContents(name);
            changed();
        } catch (java.io.IOException e) {
            throw new com.fenlerel.pdf.PDFError(com.fenlerel.pdf.PDFError.PDF_ERR_IO, e);
        }
    }

    /** Writes the attached file's data to the stream. */
    public final void writeFile(java.io.OutputStream out) throws com.fenlerel.pdf.PDFError {
        try {
            org.apache.pdfbox.pdmodel.common.filespecification.PDFileSpecification spec = attachment().getFile();
            // Only a complex specification with an embedded file has data to copy. No
            // specification, or one without an embedded file, gives NOT_FOUND.
            if (!(spec instanceof org.apache.pdfbox.pdmodel.common.filespecification.PDComplexFileSpecification)
                    || ((org.apache.pdfbox.pdmodel.common.filespecification.PDComplexFileSpecification) spec).getEmbeddedFile() == null)
                throw new com.fenlerel.pdf.PDFError(com.fenlerel.pdf.PDFError.PDF_ERR_NOT_FOUND);
            java.io.InputStream in = ((org.apache.pdfbox.pdmodel.common.filespecification.PDComplexFileSpecification) spec)
                    .getEmbeddedFile().createInputStream();
            try {
                byte[] buffer = new byte[8192];
                // Copies in 8 KB chunks, and the loop stops at the first read that returns 0 or
                // less.
                for (int n; (n = in.read(buffer)) > 0; )
                    out.write(buffer, 0, n);
            } finally {
                in.close();
                // Both streams are closed even on failure, so this method closes the caller's
                // output stream.
                out.close();
            }
        } catch (java.io.IOException e) {
            throw new com.fenlerel.pdf.PDFError(com.fenlerel.pdf.PDFError.PDF_ERR_IO, e);
        }
    }
}
