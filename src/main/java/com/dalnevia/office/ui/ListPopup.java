/*
 * Shows an adapter's rows in a ListView that is the popup's whole content, placed relative to an
 * anchor view. A pick first dismisses the popup and then passes the click to the caller's
 * listener. The popup takes focus and closes on a touch outside it. show turns the anchor's place
 * in its window into a top-left point, then shows the popup at that point in the root view's
 * window.
 */
package com.dalnevia.office.ui;

import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

/**
 * A list of choices in a popup under (or over) an anchor view; picking one closes it and tells
 * the listener.
 */
public class ListPopup extends PopupWindow
{
    protected final View anchor;
    protected final View root;
    protected final ListView list;

    public ListPopup(View anchor, View root, ListAdapter adapter, final AdapterView.OnItemClickListener listener)
    {
        super(anchor.getContext());
        this.anchor = anchor;
        this.root = root;
        list = new ListView(anchor.getContext());
        list.setAdapter(adapter);
        list.setChoiceMode(isCheckable() ? ListView.CHOICE_MODE_SINGLE : ListView.CHOICE_MODE_NONE);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // The popup is gone before the listener runs, so a listener that opens another
                // popup or dialog does not see this one still showing; a null listener just closes
                // it.
                dismiss();
                if (listener != null)
                    listener.onItemClick(parent, view, position, id);
            }
        });
        setContentView(list);
        // The popup is at least 200dp wide; for example, at density 2 with a 300px anchor the
        // width is max(300, 400) = 400px.
        setWidth(Math.max(anchor.getWidth(), (int) (200 * anchor.getResources().getDisplayMetrics().density)));
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        setOutsideTouchable(true);
        setBackgroundDrawable(new ColorDrawable(0xffffffff));
    }

    /** Whether the rows show which one is picked. */
    protected boolean isCheckable()
    {
        return false;
    }

    public final ListView getListView()
    {
        return list;
    }

    /** Shows the list at the anchor, placed by the gravity (Gravity.TOP | Gravity.LEFT: under it). */
    public final void show(int gravity)
    {
        show(gravity, 0, 0);
    }

    public final void show(int gravity, int x, int y)
    {
        // An anchor with no window token is not attached to a window, so nothing is shown.
        if (anchor.getWindowToken() == null)
            return;
        int[] location = new int[2];
        anchor.getLocationInWindow(location);
        int left = location[0] + x;
        // With TOP vertical gravity the popup's top is the anchor's bottom; for example, an anchor
        // at (40, 100) and 48px high gives a top of 148. Any other vertical gravity puts the top
        // at the anchor's own top.
        int top = location[1] + y + ((gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.TOP ? anchor.getHeight() : 0);
        showAtLocation(root, Gravity.LEFT | Gravity.TOP, left, top);
    }
}
