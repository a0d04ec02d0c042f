package com.dalnevia.office.excel.ui;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * A spinner's list of values (the font sizes of the toolbar) to which one value typed by the user,
 * customValue, can be added at the end.
 */
public class EditableSpinnerAdapter extends ArrayAdapter<String> {

    /** The value added after the list's own values, or null. */
    public String customValue;

    public EditableSpinnerAdapter(Context context, int layout, int textViewId, String[] values) {
        super(context, layout, textViewId, new ArrayList<>(Arrays.asList(values)));
    }

    /** Takes the added value out of the list again. */
    public void clearCustomValue() {
        if (customValue != null)
            remove(customValue);
        customValue = null;
    }
}
