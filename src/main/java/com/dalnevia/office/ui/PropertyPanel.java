/*
 * Builds one row per adapter item once, in the constructor, inside a vertical layout that scrolls.
 * At most one row is open at a time. toggle removes the open editing view, then inserts the new
 * one straight after the tapped row, and tells the provider each time the open state changes.
 * expandedPosition holds the open row's adapter position, or -1 when none is open.
 */
package com.dalnevia.office.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ScrollView;

/**
 * Lists the properties of a provider, each a row; a tap on a row opens (expands) its editing view
 * under it and closes the one open before.
 */
public class PropertyPanel extends ScrollView
{
    /** The rows of the panel, and the editing view of each. */
    public interface PropertyItemProvider extends ListAdapter
    {
        View createExpandedView(int position, ViewGroup parent);

        void onExpandChanged(boolean expanded);

        CharSequence getItemTitle(int item);
    }

    private final PropertyItemProvider provider;
    private final LinearLayout rows;
    private FrameLayout expanded;
    private int expandedPosition = -1;

    public PropertyPanel(Context context, PropertyItemProvider provider)
    {
        super(context);
        this.provider = provider;
        rows = new LinearLayout(context);
        rows.setOrientation(LinearLayout.VERTICAL);
        addView(rows);
        for (int i = 0; i < provider.getCount(); i++)
        {
            final int position = i;
            View row = provider.getView(i, null, rows);
            // Only rows of view type 0 respond to taps; rows of other types are shown but never
            // open.
            if (provider.getItemViewType(i) == 0)
                row.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        toggle(position);
                    }
                });
            rows.addView(row);
        }
    }

    private void toggle(int position)
    {
        // A tap on the open row only closes it; a tap on any other row closes the open one and
        // opens the tapped one.
        boolean open = expandedPosition != position;
        if (expanded != null)
        {
            rows.removeView(expanded);
            expanded = null;
            expandedPosition = -1;
            provider.onExpandChanged(false);
        }
        if (!open)
            return;
        expanded = new FrameLayout(getContext());
        View view = provider.createExpandedView(position, expanded);
        // When the provider gives no view, nothing opens: expandedPosition stays -1 and
        // onExpandChanged(true) is not called.
        if (view == null)
            return;
        expanded.addView(view);
        // The old editing view was removed first, so child indexes match adapter positions again.
        // For example, with row 1 open (its view at index 2), a tap on row 3 finds row 3 at index
        // 3 and inserts at 4.
        rows.addView(expanded, rows.indexOfChild(rows.getChildAt(position)) + 1,
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        expandedPosition = position;
        provider.onExpandChanged(true);
    }
}
