/*
 * Wraps a PDFBox JavaScript action and returns its script text by casting the action that the base
 * class holds.
 */
package com.fenlerel.pdf.actions;

import org.apache.pdfbox.pdmodel.interactive.action.PDActionJavaScript;

/**
 * A JavaScript action: its script.
 */
public class PDFActionJS extends PDFAction {

    PDFActionJS(PDActionJavaScript action) {
        super(action);
    }

    public final String getScript() {
        return ((PDActionJavaScript) action).getAction();
    }
}
