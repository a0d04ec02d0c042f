package com.fenlerel.pdf.ui.text;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
import android.text.SpannableStringBuilder;
import android.text.method.KeyListener;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

import com.fenlerel.pdf.PDFError;
import com.fenlerel.pdf.ui.Utils;
import com.fenlerel.pdf.ui.annotation.AnnotationView;

/**
 * Edits the text of an annotation or form field in place: keys and the keyboard change a buffer
 * with the text and its selection, and each change is written to the annotation (its appearance
 * and the text's layout are then made again by the view).
 */
public class TextEditor
{
    /**
     * Maps the characters typed to the ones the field's font draws (symbol fonts) and back.
     */
    public interface CharMapping
    {
        char map(char c);

        char unmap(char c);
    }

    public AnnotationView view;
    public SelectionHandles selection;
    public KeyListener keyListener;
    /** The text is a markup annotation's (free text) rather than a form field's. */
    public boolean markup;
    public InputMethodManager inputMethodManager;
    public TextInputConnection inputConnection;
    public int composingColor;
    public int selectionColor;
    public final RectF clipRect = new RectF();
    public final Paint paint = new Paint();
    public final Path selectionPath = new Path();
    public boolean showCursor;
    private CharMapping charMapping;
    private SelectionListener listener;
    private Editable editable;
    private String committed;

    public final void setCharMapping(CharMapping charMapping)
    {
        this.charMapping = charMapping;
    }

    public final void setListener(SelectionListener listener)
    {
        this.listener = listener;
    }

    /** The buffer: the text as the user reads it, with the selection. */
    final Editable getEditable()
    {
        if (editable == null)
        {
            String text = view.getTextContent();
            committed = text != null ? text : "";
            editable = new SpannableStringBuilder(unmap(committed));
            Selection.setSelection(editable, Math.min(selection.start, editable.length()), Math.min(selection.end, editable.length()));
        }
        return editable;
    }

    private String map(String text)
    {
        if (charMapping == null)
            return text;
        StringBuilder s = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++)
            s.append(charMapping.map(text.charAt(i)));
        return s.toString();
    }

    private String unmap(String text)
    {
        if (charMapping == null)
            return text;
        StringBuilder s = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++)
            s.append(charMapping.unmap(text.charAt(i)));
        return s.toString();
    }

    /** Starts editing: the caret shows and the view takes the keys. */
    public final void activate()
    {
        getEditable();
        showCursor = true;
        view.requestFocus();
        updateCursor();
    }

    public final void showKeyboard()
    {
        if (inputMethodManager != null)
            inputMethodManager.showSoftInput(view, 0);
    }

    public final InputConnection onCreateInputConnection(EditorInfo outAttrs)
    {
        outAttrs.inputType = InputType.TYPE_CLASS_TEXT | (markup ? InputType.TYPE_TEXT_FLAG_MULTI_LINE : 0);
        outAttrs.imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI;
        inputConnection = new TextInputConnection(this);
        return inputConnection;
    }

    public final boolean onKeyDown(AnnotationView view, int keyCode, KeyEvent event)
    {
        if (keyListener == null)
            return false;
        boolean handled = keyListener.onKeyDown(view, getEditable(), keyCode, event);
        if (handled)
            commit();
        return handled;
    }

    public final boolean onKeyUp(AnnotationView view, int keyCode, KeyEvent event)
    {
        if (keyListener == null)
            return false;
        boolean handled = keyListener.onKeyUp(view, getEditable(), keyCode, event);
        if (handled)
            commit();
        return handled;
    }

    /** Writes the buffer to the annotation when it changed, and follows its selection. */
    final void commit()
    {
        Editable text = getEditable();
        String value = map(text.toString());
        try
        {
            if (!value.equals(committed))
            {
                committed = value;
                view.setTextContent(value);
            }
        }
        catch (PDFError e)
        {
            Utils.showError(view.getContext(), e);
        }
        int start = Math.max(0, Selection.getSelectionStart(text));
        int end = Math.max(0, Selection.getSelectionEnd(text));
        selection.select(start, end);
        updateCursor();
        if (listener != null)
            listener.onCursorMoved();
    }

    /** Reads the text again from the annotation (reloadText) and shows the selection again. */
    public final void refresh(boolean reloadText)
    {
        if (reloadText && editable != null)
        {
            String text = view.getTextContent();
            committed = text != null ? text : "";
            int start = Selection.getSelectionStart(editable), end = Selection.getSelectionEnd(editable);
            editable.replace(0, editable.length(), unmap(committed));
            Selection.setSelection(editable, Math.max(0, Math.min(start, editable.length())), Math.max(0, Math.min(end, editable.length())));
        }
        selection.restoreTextSelection();
        view.invalidate();
    }

    public final void updateCursor()
    {
        selection.updateCursorPosition(null);
        view.invalidate();
    }

    /** Selects start..end in the buffer and on the text. */
    public final void setSelection(int start, int end, boolean updateCursor, boolean notify)
    {
        Editable text = getEditable();
        Selection.setSelection(text, Math.max(0, Math.min(start, text.length())), Math.max(0, Math.min(end, text.length())));
        selection.select(start, end);
        if (updateCursor)
            updateCursor();
        if (notify && listener != null)
            listener.onCursorMoved();
    }

    /** Called before the view draws the caret and selection: the text's selection is the editor's. */
    public final void prepareDraw()
    {
        selection.restoreTextSelection();
    }

    /** Puts the text in place of the selection. */
    public final void paste(CharSequence text)
    {
        Editable buffer = getEditable();
        int start = Math.max(0, Selection.getSelectionStart(buffer));
        int end = Math.max(0, Selection.getSelectionEnd(buffer));
        buffer.replace(Math.min(start, end), Math.max(start, end), text);
        commit();
    }

    /** Copy, cut or paste (android.R.id.copy, cut, paste) with the clipboard. */
    public final boolean performAction(int id, boolean keepSelection)
    {
        ClipboardManager clipboard = (ClipboardManager) view.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        Editable buffer = getEditable();
        int start = Math.min(Selection.getSelectionStart(buffer), Selection.getSelectionEnd(buffer));
        int end = Math.max(Selection.getSelectionStart(buffer), Selection.getSelectionEnd(buffer));
        if (id == android.R.id.copy || id == android.R.id.cut)
        {
            if (start < 0 || start == end)
                return false;
            clipboard.setPrimaryClip(ClipData.newPlainText(null, buffer.subSequence(start, end)));
            if (id == android.R.id.cut)
            {
                buffer.delete(start, end);
                commit();
            }
            else if (!keepSelection)
                setSelection(end, end, true, true);
            return true;
        }
        if (id == android.R.id.paste && clipboard.hasPrimaryClip() && clipboard.getPrimaryClip().getItemCount() > 0)
        {
            paste(clipboard.getPrimaryClip().getItemAt(0).coerceToText(view.getContext()));
            return true;
        }
        return false;
    }
}
