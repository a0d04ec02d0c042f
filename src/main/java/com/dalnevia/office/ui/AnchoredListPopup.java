package com.dalnevia.office.ui;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.PopupWindow;

/**
 * A list that pops up at a view (e.g. the recent files under the title); a click on a row is
 * passed on and closes it.
 */
public class AnchoredListPopup implements AdapterView.OnItemClickListener
{
    private final View anchor;
    private final View root;
    private final AdapterView.OnItemClickListener listener;
    private final PopupWindow popup;

    public AnchoredListPopup(View anchor, View root, ListAdapter adapter, AdapterView.OnItemClickListener listener)
    {
        this.anchor = anchor;
        this.root = root;
        this.listener = listener;
        DropDownList list = new DropDownList(anchor.getContext());
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);
        popup = new PopupWindow(list, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popup.setBackgroundDrawable(new ColorDrawable(0xFFFFFFFF));
        popup.setOutsideTouchable(true);
    }

    /** Shows the list at the anchor, aligned by gravity (e.g. top left). */
    public void show(int gravity)
    {
        int[] at = new int[2];
        anchor.getLocationInWindow(at);
        popup.showAtLocation(root, gravity, at[0], at[1] + anchor.getHeight());
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        popup.dismiss();
        listener.onItemClick(parent, view, position, id);
    }
}
