package com.dalnevia.android.ui.tworowsmenu;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.View;

import java.io.Serializable;

/**
 * The editors' two-row toolbar (id two_row_toolbar of ms_tworow_decorator): it holds the ribbon
 * (a MenuToolbar child, the tabs or spinner rows of the editor's menu) and forwards to it. Made
 * with a Listener it is the drawer toggle's toolbar: the toggle's navigation icon and click go to
 * the editor's own up button (setDrawerIcon, setDrawerIconClickListener).
 */
public class TwoRowsToolbar extends Toolbar
{
    /** The editor's up button, which shows the drawer toggle. */
    public interface Listener
    {
        void setDrawerIcon(Drawable icon);

        void setDrawerIconClickListener(View.OnClickListener listener);
    }

    private final Listener listener;

    public TwoRowsToolbar(Context context, Listener listener)
    {
        super(context);
        this.listener = listener;
    }

    public TwoRowsToolbar(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        this.listener = null;
    }

    @Override
    public void setNavigationIcon(Drawable icon)
    {
        if (listener != null)
            listener.setDrawerIcon(icon);
        else
            super.setNavigationIcon(icon);
    }

    @Override
    public void setNavigationOnClickListener(View.OnClickListener clickListener)
    {
        if (listener != null)
            listener.setDrawerIconClickListener(clickListener);
        else
            super.setNavigationOnClickListener(clickListener);
    }

    /** The ribbon: the first MenuToolbar child, or null when the toolbar has none. */
    public final MenuToolbar getRibbon()
    {
        for (int i = 0; i < getChildCount(); i++)
            if (getChildAt(i) instanceof MenuToolbar)
                return (MenuToolbar) getChildAt(i);
        return null;
    }

    public final ActionMode startActionMode(ActionMode.Callback callback, CharSequence title)
    {
        MenuToolbar ribbon = getRibbon();
        return ribbon != null ? ribbon.startActionMode(callback, title) : null;
    }

    public final void setAllItemsEnabled(boolean enabled)
    {
        MenuToolbar ribbon = getRibbon();
        if (ribbon != null)
            ribbon.setAllItemsEnabled(enabled);
    }

    public final Serializable getCurrentState()
    {
        MenuToolbar ribbon = getRibbon();
        return ribbon != null ? ribbon.getCurrentState() : null;
    }

    public final void restoreState(Serializable state)
    {
        MenuToolbar ribbon = getRibbon();
        if (ribbon != null)
            ribbon.restoreState(state);
    }

    /** A special tab ends at once and the ribbon takes selections again. */
    public final void reset()
    {
        MenuToolbar ribbon = getRibbon();
        if (ribbon != null) {
            ribbon.finishSpecialTab();
            ribbon.endInitialization();
            ribbon.updateMenuState();
        }
    }

    /** The editor came to the front: the items show their current state. */
    public final void onResumed()
    {
        MenuToolbar ribbon = getRibbon();
        if (ribbon != null)
            ribbon.updateMenuState();
    }

    /** A child view's action mode covers the ribbon: its tabs are blocked until it ends. */
    public final void onChildActionModeStarted()
    {
        MenuToolbar ribbon = getRibbon();
        if (ribbon != null)
            ribbon.setSpecialMode(true);
    }

    public final void onChildActionModeFinished()
    {
        MenuToolbar ribbon = getRibbon();
        if (ribbon != null)
            ribbon.setSpecialMode(false);
    }
}
