package com.dalnevia.office.powerpoint;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;

import com.dalnevia.office.powerpoint.ui.ContextMenuEditText;

/** A text view of a shape whose selection shows with the keyboard when its text is set. */
public class ContextMenuEditTextSelectable extends ContextMenuEditText
{
    /** Shows the selection of the text to the user. */
    public final class SelectionController
    {
        public void show()
        {
            if (!isFocused())
                requestFocus();
            InputMethodManager manager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (manager != null)
                manager.showSoftInput(ContextMenuEditTextSelectable.this, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    public final SelectionController selectionController = new SelectionController();

    public ContextMenuEditTextSelectable(Context context)
    {
        super(context);
    }
}
