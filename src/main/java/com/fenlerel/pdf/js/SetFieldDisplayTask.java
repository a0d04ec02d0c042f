/*
 * Applies a display mode sent by a script to each widget annotation of a named field, on the main
 * thread. For each widget it locks the document, sets the hidden, print and no-view flags, writes
 * the annotation back through serializeNative, unlocks, and notifies listeners of a user update.
 */
package com.fenlerel.pdf.js;

import com.errors.reporting.CrashReporter;
import com.fenlerel.pdf.PDFError;
import com.fenlerel.pdf.annotation.WidgetAnnotation;
import com.fenlerel.pdf.form.PDFFormField;

class SetFieldDisplayTask extends JSCallback.UITask {
    String fieldName;
    int displayMode;
    JSEngine engine;

    SetFieldDisplayTask(JSEngine engine, String fieldName, int displayMode){
        this.engine = engine;
        this.fieldName = fieldName;
        this.displayMode = displayMode;
    }

    @Override
    void onStart() {
        try {
            PDFFormField field = engine.document.getForm().getField(fieldName);
            for (WidgetAnnotation annot : field.getAnnotations()){
                engine.document.onLock(0);
                // Mode 1 sets only hidden and leaves print and no-view as they were. Values
                // outside 0 to 3 change no flags but are still serialized and announced.
                switch(displayMode){
                    case 0: //Visible
                        annot.setHidden(false);
                        annot.setPrint(true);
                        annot.setNoView(false);
                        break;
                    case 1: //Hidden
                        annot.setHidden(true);
                        break;
                    case 2: //NoPrint
                        annot.setHidden(false);
                        annot.setPrint(false);
                        annot.setNoView(false);
                        break;
                    case 3: //NoView
                        annot.setHidden(false);
                        annot.setPrint(true);
                        annot.setNoView(true);
                        break;
                }
                // A failed write throws PDFError, which ends the loop and leaves later widgets
                // with their old flags; setResult still runs after the report.
                PDFError.throwError(annot.serializeNative());
                engine.document.onUnlock(0);
                engine.onFieldUpdate(fieldName, true);
            }
        } catch (PDFError e) {
            CrashReporter.report(e);
        }
        setResult(null);
    }
}
