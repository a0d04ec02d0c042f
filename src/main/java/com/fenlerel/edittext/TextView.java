package com.fenlerel.edittext;

import android.content.Context;
import android.graphics.Rect;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.InputMethodManager;
import android.view.inputmethod.InputMethodSubtype;
import android.widget.EditText;

import com.fenlerel.edittext.spellcheck.SpellCheckController;

import java.util.Locale;

/**
 * The text view of the editor: an Android edit text whose text carries the format spans of the
 * presentation's text, shown at a scale (pixels to the point). It tells a listener when its
 * selection has changed and when it lost the focus.
 */
public class TextView extends EditText
{
    /** Hears the selection of the text. */
    public interface SelectionChangedListener
    {
        /** The selection changed and the user paused. */
        void onSelectionPaused();

        /** The view lost the focus. */
        void onFocusLost();
    }

    /** Keeps the selection across a change of the text. */
    public final class SpanHelper
    {
        private int[] selection;

        /** Notes the selection as it is now. */
        public void refresh()
        {
            selection = new int[] {getSelectionStart(), getSelectionEnd()};
        }

        /** The selection noted last, or null. */
        public int[] getSelection()
        {
            return selection;
        }
    }

    public final SpanHelper spanHelper = new SpanHelper();
    private SelectionChangedListener selectionListener;
    private EditorCallbacks.CursorListener touchSelectionListener;
    private SpellCheckController spellCheckController;
    private boolean spellCheckPending;
    private boolean hintHidden;
    private float scale = 1f;
    private final Runnable selectionPaused = new Runnable() {
        @Override
        public void run()
        {
            if (selectionListener != null)
                selectionListener.onSelectionPaused();
        }
    };

    public TextView(Context context)
    {
        super(context);
    }

    public TextView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public TextView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    public void setSelectionChangedListener(SelectionChangedListener listener)
    {
        selectionListener = listener;
    }

    public void setTouchSelectionListener(EditorCallbacks.CursorListener listener)
    {
        touchSelectionListener = listener;
    }

    public void setSpellCheckController(SpellCheckController controller)
    {
        spellCheckController = controller;
    }

    public SpellCheckController getSpellCheckController()
    {
        return spellCheckController;
    }

    public void setSpellCheckPending(boolean pending)
    {
        spellCheckPending = pending;
    }

    public boolean isSpellCheckPending()
    {
        return spellCheckPending;
    }

    public void addTextWatcher(TextWatcher watcher)
    {
        addTextChangedListener(watcher);
    }

    public void removeTextWatcher(TextWatcher watcher)
    {
        removeTextChangedListener(watcher);
    }

    public int getTextLength()
    {
        return getText().length();
    }

    /** Selects [start, end); the end is where the cursor is. */
    public void selectRange(int start, int end)
    {
        int length = getTextLength();
        android.text.Selection.setSelection(getText(), Math.max(0, Math.min(start, length)),
                Math.max(0, Math.min(end, length)));
    }

    /** Ends the word the keyboard is composing: it stays as typed. */
    public void finishComposingText()
    {
        BaseInputConnection.removeComposingSpans(getText());
    }

    /** The locale of the keyboard as a language tag ("en-US"). */
    public String getKeyboardLocale()
    {
        InputMethodManager manager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        InputMethodSubtype subtype = manager != null ? manager.getCurrentInputMethodSubtype() : null;
        String locale = subtype != null ? subtype.getLocale() : null;
        if (locale == null || locale.isEmpty())
            return Locale.getDefault().toLanguageTag();
        return locale.replace('_', '-');
    }

    public boolean isHintHidden()
    {
        return hintHidden;
    }

    public void setHintHidden(boolean hidden)
    {
        hintHidden = hidden;
    }

    public float getScale()
    {
        return scale;
    }

    /** Shows the text at a scale (pixels to the point). */
    public void setScale(float scale)
    {
        this.scale = scale;
        refreshFormatting();
    }

    /** Lays the text out again after its spans changed. */
    public void refreshFormatting()
    {
        Editable text = getText();
        for (RunSpan span : text.getSpans(0, text.length(), RunSpan.class))
            span.scale = scale;
        for (ParagraphSpan span : text.getSpans(0, text.length(), ParagraphSpan.class))
            span.scale = scale;
        // the layout measures the spans again only when the text changes
        text.setSpan(spanHelper, 0, 0, android.text.Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        text.removeSpan(spanHelper);
        requestLayout();
        invalidate();
    }

    /** The lines of the text as laid out now, or null before the first layout. */
    public Layout getTextLayout()
    {
        android.text.Layout layout = getLayout();
        return layout == null ? null : layout instanceof Layout ? (Layout) layout : new Layout(layout);
    }

    /** The picture a drag of the selected text shows. */
    public View.DragShadowBuilder getDragShadow()
    {
        return new View.DragShadowBuilder(this);
    }

    @Override
    protected void onSelectionChanged(int selStart, int selEnd)
    {
        super.onSelectionChanged(selStart, selEnd);
        if (touchSelectionListener != null)
            touchSelectionListener.onCursorBlink(true);
        removeCallbacks(selectionPaused);
        if (selectionListener != null)
            postDelayed(selectionPaused, 300);
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect)
    {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        if (!focused && selectionListener != null)
            selectionListener.onFocusLost();
    }
}
