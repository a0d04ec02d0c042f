package com.fenlerel.pdf.annotation;


import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationSound;

/**
 * A recorded sound, a sound stream of the document, shown as an icon.
 */
public class SoundAnnotation extends MarkupAnnotation {

    @Override
    protected PDAnnotation newPDAnnotation() {
        return new PDAnnotationSound();
    }

    /**
     * Sets the sound stream object; a number that names no stream leaves the sound as it is.
     */
    public final void setStream(int objectNumber, int generation) {
        COSBase obj = document.object(objectNumber, generation);
        if (!(obj instanceof COSStream))
            return;
        annotation.getCOSObject().setItem(COSName.getPDFName("Sound"), obj);
        changed();
    }

    /** The object number of the sound stream; -1 without one. */
    public final int getStreamId() {
        COSBase sound = annotation.getCOSObject().getItem(COSName.getPDFName("Sound"));
        if (sound instanceof org.apache.pdfbox.cos.COSObject)
            return (int) ((org.apache.pdfbox.cos.COSObject) sound).getObjectNumber();
        return sound != null && sound.getKey() != null ? (int) sound.getKey().getNumber() : -1;
    }
}
