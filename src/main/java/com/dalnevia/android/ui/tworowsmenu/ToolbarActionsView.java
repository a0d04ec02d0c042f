package com.dalnevia.android.ui.tworowsmenu;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.dalnevia.android.ui.ViewUtils;

/**
 * The action buttons at the end of the two-row toolbar's top row; they follow the screen's options
 * menu, which is prepared again when the screen resumes.
 */
public class ToolbarActionsView extends LinearLayout
{
    public ToolbarActionsView(Context context)
    {
        super(context);
    }

    public ToolbarActionsView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public void onResumed()
    {
        Activity activity = ViewUtils.getActivity(getContext());
        if (activity != null)
            activity.invalidateOptionsMenu();
    }
}
