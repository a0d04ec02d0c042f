package com.fenlerel.pdf.ui.annotation.editor;

import com.fenlerel.pdf.PDFError;
import com.fenlerel.pdf.PDFText;
import com.fenlerel.pdf.annotation.FreeTextAnnotation;
import com.fenlerel.pdf.ui.PDFView;
import com.fenlerel.pdf.ui.text.SelectionHandles;
import com.fenlerel.pdf.ui.text.TextEditor;

/**
 * Edits a free text annotation: selected it moves and resizes like any box; in EDIT_TEXT the
 * user types into it, and its font size keeps between the minimum and maximum.
 */
public class FreeTextEditor extends AnnotationResizeEditor
{
    public enum EState
    {
        SELECTED, EDIT_TEXT
    }

    private EState state = EState.SELECTED;
    private int minFontSize = 1;
    private int maxFontSize = 1000;

    public FreeTextEditor(PDFView pdfView)
    {
        super(pdfView);
    }

    public final EState getState()
    {
        return state;
    }

    /** EDIT_TEXT shows the caret and takes the keys; SELECTED ends the typing. */
    public final void setState(EState state) throws PDFError
    {
        if (this.state == state || annotationView == null)
            return;
        this.state = state;
        if (state == EState.EDIT_TEXT)
        {
            if (annotationView.getTextEditor() == null)
            {
                SelectionHandles selection = new SelectionHandles(new PDFText());
                annotationView.attachTextEditor(selection, true);
                annotationView.requestBitmap();
            }
            setAllowDrag(false);
            annotationView.getTextEditor().activate();
        }
        else
        {
            TextEditor editor = annotationView.getTextEditor();
            if (editor != null)
                editor.showCursor = false;
            setAllowDrag(true);
            annotationView.invalidate();
        }
    }

    public final void setMinFontSize(int size)
    {
        minFontSize = size;
        // Clamps the annotation's font size to the new range.
        setMaxFontSize(maxFontSize);
    }

    public final void setMaxFontSize(int size)
    {
        maxFontSize = size;
        FreeTextAnnotation annotation = (FreeTextAnnotation) getAnnotation();
        if (annotation != null && annotation.getFontSize() > 0
                && (annotation.getFontSize() < minFontSize || annotation.getFontSize() > maxFontSize))
            annotation.setFontSize(Math.max(minFontSize, Math.min(maxFontSize, (int) annotation.getFontSize())));
    }

    /** Typing starts where the caret is. */
    public final void beginTextInput() throws PDFError
    {
        setState(EState.EDIT_TEXT);
        annotationView.getTextEditor().showKeyboard();
    }

    /** Typing starts after the last character. */
    public final void beginTextInputAtEnd() throws PDFError
    {
        setState(EState.EDIT_TEXT);
        TextEditor editor = annotationView.getTextEditor();
        int end = getAnnotation().getContents().length();
        editor.setSelection(end, end, true, true);
        editor.showKeyboard();
    }

    @Override
    public void onActivate()
    {
        try
        {
            setState(EState.EDIT_TEXT);
        }
        catch (PDFError e)
        {
            com.fenlerel.pdf.ui.Utils.showError(getContext(), e);
        }
    }
}
