package com.dalnevia.office.pdf;

import com.fenlerel.pdf.ui.annotation.editor.AnnotationEditor;

import java.lang.ref.WeakReference;

/**
 * The editor of a markup annotation whose text the user may type: its font's symbol mapping is
 * applied when it is attached, and taken off the one attached before.
 */
final class AnnotationEditorHelper
{
    private static WeakReference<AnnotationEditor> attached;

    private AnnotationEditorHelper()
    {
    }

    static void attach(AnnotationEditor editor)
    {
        reset();
        attached = new WeakReference<AnnotationEditor>(editor);
        FontRegistry.applySymbolFontMapping(editor);
    }

    static void reset()
    {
        AnnotationEditor editor = attached != null ? attached.get() : null;
        if (editor != null && editor.getAnnotationView() != null)
            editor.getAnnotationView().setCharMapping(null);
        attached = null;
    }
}
