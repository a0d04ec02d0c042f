/*
 * Builds a horizontal row of text buttons from a menu resource and shows it in a PopupWindow
 * placed relative to an anchor view. inflate fills the row, so it comes before show. Each button
 * first closes the popup, then passes its item to menuCallback. Showing an open popup moves it
 * rather than opening a second window.
 */
package com.fenlerel.pdf.ui;

import android.content.Context;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * A row of buttons over a text selection, one for each item of a menu resource.
 */
public class SelectionPopup
{
    /**
     * The returned value is ignored by this class.
     */
    public interface MenuCallback
    {
        boolean onMenuItemSelected(MenuItem item);
    }

    public final PopupWindow popupWindow;
    /**
     * May be null; a click then only closes the popup.
     */
    public MenuCallback menuCallback;
    private final Context context;
    private final View anchor;
    private final LinearLayout row;

    public SelectionPopup(Context context, View anchor)
    {
        this.context = context;
        this.anchor = anchor;
        row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setBackgroundResource(com.fenlerel.pdf.R.drawable.pdf_popup_background);
        popupWindow = new PopupWindow(row, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /** Adds a button for each visible item of the menu resource. */
    public final void inflate(int menuRes)
    {
        // The PopupMenu only supplies a Menu instance to inflate the resource into.
        Menu menu = new PopupMenu(context, anchor).getMenu();
        new MenuInflater(context).inflate(menuRes, menu);
        // Each call appends buttons, so inflating twice duplicates them.
        for (int i = 0; i < menu.size(); i++)
        {
            final MenuItem item = menu.getItem(i);
            if (!item.isVisible())
                continue;
            TextView button = new TextView(context);
            // Buttons carry their item's id, so callers can find them with findViewById.
            button.setId(item.getItemId());
            button.setText(item.getTitle());
            button.setGravity(Gravity.CENTER);
            // 8 dp in pixels; at density 2.0 this is 16 px.
            int pad = (int) (8 * context.getResources().getDisplayMetrics().density);
            button.setPadding(pad, pad, pad, pad);
            button.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // The popup closes before the callback, so the callback may show it again.
                    dismiss();
                    if (menuCallback != null)
                        menuCallback.onMenuItemSelected(item);
                }
            });
            row.addView(button);
        }
    }

    /** Shows the row with its top left corner at the point of the anchor view. */
    public final void show(int x, int y)
    {
        // An anchor not attached to a window has no token, and show does nothing.
        if (anchor.getWindowToken() == null)
            return;
        int[] location = new int[2];
        // Offsets are relative to the anchor's place in its window: anchor at (40, 200) with x 10,
        // y 5 puts the row at (50, 205).
        anchor.getLocationInWindow(location);
        if (popupWindow.isShowing())
            popupWindow.update(location[0] + x, location[1] + y, -1, -1);
        else
            popupWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, location[0] + x, location[1] + y);
    }

    public final void dismiss()
    {
        if (popupWindow.isShowing())
            popupWindow.dismiss();
    }
}
