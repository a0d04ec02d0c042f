/*
 * Wraps the callback of an action mode that a child starts through the typed
 * startActionModeForChild, and passes the wrapper up. Each call goes to the child's callback, and
 * the optional listener also hears creation and destruction. The listener field is read at every
 * call, so setting it while a mode runs takes effect at once.
 */
package com.dalnevia.android.ui;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;

/**
 * The frame around an editor's content that notices a child view's action mode (e.g. text
 * selection in a field): the listener hears its start and end, so the two-row toolbar can step
 * aside.
 */
public class TwoRowsChildViewActionModeHandler extends FrameLayout
{
    public interface AnalyticsListener
    {
        void onChildActionModeStarted();

        void onChildActionModeFinished();
    }

    private AnalyticsListener listener;

    public TwoRowsChildViewActionModeHandler(Context context)
    {
        super(context);
    }

    public TwoRowsChildViewActionModeHandler(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public void setAnalyticsListener(AnalyticsListener listener)
    {
        this.listener = listener;
    }

    @Override
    public ActionMode startActionModeForChild(View originalView, final ActionMode.Callback callback, int type)
    {
        // Callback2 lets onGetContentRect reach a child callback that has it; a plain Callback
        // wrapper would have no such method to forward.
        ActionMode.Callback wrapper = new ActionMode.Callback2() {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                boolean created = callback.onCreateActionMode(mode, menu);
                // The start is reported only when the child's callback created the mode by
                // returning true.
                if (created && listener != null)
                    listener.onChildActionModeStarted();
                return created;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return callback.onPrepareActionMode(mode, menu);
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                return callback.onActionItemClicked(mode, item);
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                // The child's callback finishes its cleanup before the listener hears that the
                // mode ended.
                callback.onDestroyActionMode(mode);
                if (listener != null)
                    listener.onChildActionModeFinished();
            }

            @Override
            public void onGetContentRect(ActionMode mode, View view, Rect outRect) {
                // A child callback without Callback2 gets Callback2's default content rect, which
                // is the view's own bounds.
                if (callback instanceof ActionMode.Callback2)
                    ((ActionMode.Callback2) callback).onGetContentRect(mode, view, outRect);
                else
                    super.onGetContentRect(mode, view, outRect);
            }
        };
        // The parent gets the wrapper in place of the child's callback, so the mode it starts
        // calls back through the wrapper.
        return super.startActionModeForChild(originalView, wrapper, type);
    }
}
