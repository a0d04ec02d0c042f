package com.fenlerel.pdf.annotation;

import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationMarkup;

/**
 * An annotation that the user marks the page with: it has an author, an opacity and named
 * fields of the program's own (a stamp's colour, its profile), kept in the annotation's
 * dictionary.
 */
public class MarkupAnnotation extends Annotation {

    private static final COSName CUSTOM_FIELDS = COSName.getPDFName("FenlerelCustomFields");

    private PDAnnotationMarkup markup() {
        return (PDAnnotationMarkup) annotation;
    }

    /**
     * Opacity 0..255.
     */
    public final int getOpacity() {
        return Math.round(markup().getConstantOpacity() * 255);
    }

    public final void setOpacity(int opacity) {
        markup().setConstantOpacity(Math.max(0, Math.min(255, opacity)) / 255f);
        changed();
    }

    public final String getAuthor() {
        return markup().getTitlePopup();
    }

    public final void setAuthor(String author) {
        markup().setTitlePopup(author);
        changed();
    }

    private COSDictionary customFields(boolean create) {
        COSDictionary dict = annotation.getCOSObject().getCOSDictionary(CUSTOM_FIELDS);
        if (dict == null && create) {
            dict = new COSDictionary();
            annotation.getCOSObject().setItem(CUSTOM_FIELDS, dict);
        }
        return dict;
    }

    public final boolean findCustomField(String name) {
        COSDictionary dict = customFields(false);
        return dict != null && dict.containsKey(name);
    }

    public final String getCustomField(String name) {
        COSDictionary dict = customFields(false);
        return dict == null ? null : dict.getString(name);
    }

    public final void setCustomField(String name, String value) {
        customFields(true).setString(name, value);
        changed();
    }
}
