/*
 * Frame layout that answers a descendant's request to start an action mode itself instead of
 * passing it up the parent chain, handing back a BlockedActionMode.
 */
package com.dalnevia.android.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.View;
import android.widget.FrameLayout;

public class TextViewsActionModeBlocker extends FrameLayout {
    public TextViewsActionModeBlocker(Context context) {
        super(context);
    }

    public TextViewsActionModeBlocker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TextViewsActionModeBlocker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(21)
    public TextViewsActionModeBlocker(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public ActionMode startActionModeForChild(View originalView, ActionMode.Callback callback) {
        // Built from the requesting view and its callback; nothing else is started for the child
        // here.
        return new BlockedActionMode(originalView, callback);
    }
}
