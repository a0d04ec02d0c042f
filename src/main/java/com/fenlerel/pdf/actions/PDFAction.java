package com.fenlerel.pdf.actions;

import org.apache.pdfbox.pdmodel.interactive.action.PDAction;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionJavaScript;

/**
 * An action of the document (what a field or link does); scripts are PDFActionJS.
 */
public class PDFAction {

    protected final PDAction action;

    protected PDFAction(PDAction action) {
        this.action = action;
    }

    /**
     * The engine's action for a PDFBox one; null for none.
     */
    public static PDFAction create(PDAction action) {
        if (action == null)
            return null;
        if (action instanceof PDActionJavaScript)
            return new PDFActionJS((PDActionJavaScript) action);
        return new PDFAction(action);
    }
}
