package com.dalnevia.office.ui;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

/**
 * A context menu of buttons from a layout (the views with ids are the items), shown at a point of
 * the window.
 */
public class ContextPopup
{
    private final PopupWindow window;
    private final View contentView;

    public ContextPopup(int layout, Context context)
    {
        contentView = LayoutInflater.from(context).inflate(layout, null);
        window = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setOutsideTouchable(true);
        window.setBackgroundDrawable(new ColorDrawable(0));
    }

    public final View getContentView()
    {
        return contentView;
    }

    /** Every item (a view with an id) of the menu tells the listener when tapped. */
    public final void setOnItemClickListener(View.OnClickListener listener)
    {
        setListener(contentView, listener);
    }

    private static void setListener(View view, View.OnClickListener listener)
    {
        if (view.getId() != View.NO_ID && !(view instanceof ViewGroup))
            view.setOnClickListener(listener);
        if (view instanceof ViewGroup)
        {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
                setListener(group.getChildAt(i), listener);
        }
    }

    /** Shows the menu with its top left corner at the point of the parent's window. */
    public final void show(View parent, int x, int y, int gravity)
    {
        if (parent.getWindowToken() == null)
            return;
        window.showAtLocation(parent, Gravity.LEFT | Gravity.TOP | gravity, x, y);
    }

    public final boolean isShowing()
    {
        return window.isShowing();
    }

    public final void dismiss()
    {
        if (window.isShowing())
            window.dismiss();
    }

    /** The menu is not used again. */
    public final void destroy()
    {
        dismiss();
        setOnItemClickListener(null);
    }
}
