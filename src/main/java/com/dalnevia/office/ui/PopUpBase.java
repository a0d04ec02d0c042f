package com.dalnevia.office.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

/**
 * A popup of buttons over an editor, shown at a point of its anchor view; its content is inflated
 * from the layout given. The subclass wires the buttons and switches which of its parts shows.
 */
public abstract class PopUpBase
{
    protected final PopupWindow popupWindow;
    /** The view the popup was last shown over, null while it is not shown. */
    protected View anchorView;

    public PopUpBase(int layoutId, Context context)
    {
        popupWindow = new PopupWindow(LayoutInflater.from(context).inflate(layoutId, null),
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    public View getContentView()
    {
        return popupWindow.getContentView();
    }

    /** The popup's buttons report their taps to the listener. */
    public abstract void setButtonsClickListener(View.OnClickListener listener);

    /** Shows or hides the child of the content with this id, if there is one. */
    protected void setChildVisibility(int id, int visibility)
    {
        View child = getContentView().findViewById(id);
        if (child != null)
            child.setVisibility(visibility);
    }

    /** The edit buttons were switched in: a subclass's own reaction (none here). */
    protected void onEditModeSelected()
    {
    }

    /** A spell-check part was switched in: a subclass's own reaction (none here). */
    protected void onSpellcheckModeSelected()
    {
    }

    /** Shows the popup over the anchor's window at (x, y) with the gravity given. */
    public void show(View anchor, int x, int y, int gravity)
    {
        anchorView = anchor;
        popupWindow.showAtLocation(anchor, gravity, x, y);
    }

    /** Moves the shown popup to (x, y). */
    public void updatePosition(int x, int y)
    {
        if (popupWindow.isShowing())
            popupWindow.update(x, y, -1, -1);
    }

    /** Closes the popup for good. */
    public void release()
    {
        popupWindow.dismiss();
        anchorView = null;
    }
}
