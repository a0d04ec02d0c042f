package com.dalnevia.office.ui;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.List;

/**
 * The list of an anchored popup (e.g. the recent files popup).
 */
public class DropDownList extends ListView
{
    /** The rows of a drop-down list, one layout each. */
    public static class Adapter<T> extends ArrayAdapter<T>
    {
        public Adapter(Context context, int rowLayoutResId, List<T> items)
        {
            super(context, rowLayoutResId, items);
        }
    }

    public DropDownList(Context context)
    {
        super(context);
    }
}
