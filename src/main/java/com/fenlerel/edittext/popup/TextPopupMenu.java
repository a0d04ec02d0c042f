package com.fenlerel.edittext.popup;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.dalnevia.office.powerpoint.R;

/**
 * The small menu over selected text: cut, copy, paste, look up in a dictionary, search the web,
 * open a link. Its item views carry their ids; a click goes to the listener.
 */
public class TextPopupMenu
{
    private static final int[] EDIT_ITEMS = {R.id.popup_cut, R.id.popup_paste};

    private final PopupWindow window;
    private final ViewGroup items;
    /** The text can only be read: nothing that changes it is offered. */
    public boolean readOnly;

    public TextPopupMenu(Context context, final View.OnClickListener listener)
    {
        items = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.pp_text_popup, null);
        for (int i = 0; i < items.getChildCount(); i++)
        {
            items.getChildAt(i).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    dismiss();
                    if (listener != null)
                        listener.onClick(v);
                }
            });
        }
        window = new PopupWindow(items, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setOutsideTouchable(true);
    }

    /** The items that change the text are offered or not. */
    public void setEditingEnabled(boolean enabled)
    {
        for (int id : EDIT_ITEMS)
        {
            View item = items.findViewById(id);
            if (item != null)
                item.setEnabled(enabled);
        }
    }

    public void hideEditItems()
    {
        for (int id : EDIT_ITEMS)
            setItemVisibility(id, View.GONE);
    }

    public void setItemVisibility(int id, int visibility)
    {
        View item = items.findViewById(id);
        if (item != null)
            item.setVisibility(visibility);
    }

    /** Shows the menu over the view at a point of it (pixels). */
    public void show(View anchor, int x, int y)
    {
        if (anchor.getWindowToken() == null)
            return;
        int[] location = new int[2];
        anchor.getLocationInWindow(location);
        if (window.isShowing())
            window.update(location[0] + x, location[1] + y, -1, -1);
        else
            window.showAtLocation(anchor, Gravity.NO_GRAVITY, location[0] + x, location[1] + y);
    }

    public boolean isShowing()
    {
        return window.isShowing();
    }

    public void dismiss()
    {
        if (window.isShowing())
            window.dismiss();
    }
}
