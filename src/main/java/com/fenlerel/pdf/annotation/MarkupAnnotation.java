package com.fenlerel.pdf.annotation;

import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;

/**
 * An annotation that the user marks the page with; it keeps named fields of the program's own (a
 * stamp's colour and opacity, its profile) in the annotation's dictionary.
 */
public class MarkupAnnotation extends Annotation {

    private static final COSName CUSTOM_FIELDS = COSName.getPDFName("AppCustomFields");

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

    /** The author (the annotation's title); null when it has none. */
    public final String getTitle() {
        return annotation.getCOSObject().getString(COSName.T);
    }

    public final void setTitle(String title) {
        annotation.getCOSObject().setString(COSName.T, title);
        changed();
    }
}
