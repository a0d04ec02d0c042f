/*
 * Toolbar whose layout height follows the tab-bar height resources: the landscape or portrait
 * dimension by orientation, or the larger of the two when its Activity is in multi-window mode.
 * The height is applied once after inflation through a posted call and again on each configuration
 * change. It is written into the layout params, and a layout pass is posted, only when it actually
 * changes.
 */
package com.dalnevia.android.ui;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.view.ViewGroup;

import com.dalnevia.office.officeCommon.R;
import com.dalnevia.office.util.DialogUtils;

public class ToolbarWrapper extends Toolbar {
    public ToolbarWrapper(Context context) {
        super(context);
    }

    public ToolbarWrapper(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ToolbarWrapper(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Posted rather than called here because setLayoutHeight does nothing while
        // getLayoutParams() is null; by the time the message runs the view has normally been added
        // to its parent.
        post(new Runnable() {
            @Override
            public void run() {
                updateHeightForConfiguration(null);
            }
        });
        // Cleared so a Toolbar minimum height cannot keep the view taller than the height set from
        // resources.
        setMinimumHeight(0);
    }

    @Override
    public void setNavigationIcon(Drawable icon) {
        super.setNavigationIcon(icon);
    }

    @Override
    public void setNavigationIcon(int resId) {
        // Resource ids are resolved through DialogUtils.getDrawable instead of the superclass's
        // own lookup.
        super.setNavigationIcon(DialogUtils.getDrawable(resId));
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateHeightForConfiguration(newConfig);
    }

    private void updateHeightForConfiguration(Configuration newConfig) {
        final Context context = getContext();
        final Resources resources = context.getResources();
        // null, from the posted first call, means the current resource configuration is used.
        final Configuration config = newConfig != null ? newConfig : resources.getConfiguration();
        // One theme wrapper is removed to reach an Activity; any other context skips the
        // multi-window check.
        final Context baseContext = context instanceof ContextThemeWrapper ? ((ContextThemeWrapper)context).getBaseContext() : context;

        // E.g. landscape 48 and portrait 56 give 56 in multi-window whatever the orientation.
        if (baseContext instanceof Activity && VersionCompatibilityUtils.getInstance().isInMultiWindowMode((Activity)baseContext))
            setLayoutHeight(Math.max(
                    resources.getDimensionPixelSize(R.dimen.mstrt_tabs_height_landscape),
                    resources.getDimensionPixelSize(R.dimen.mstrt_tabs_height_portrait)));
        else if (config.orientation == Configuration.ORIENTATION_LANDSCAPE)
            setLayoutHeight(resources.getDimensionPixelSize(R.dimen.mstrt_tabs_height_landscape));
        else
            setLayoutHeight(resources.getDimensionPixelSize(R.dimen.mstrt_tabs_height_portrait));
    }

    private void setLayoutHeight(int height) {
        final ViewGroup.LayoutParams lp = getLayoutParams();
        // Nothing happens when params are missing or already at this height. Otherwise the params
        // object is edited in place rather than passed to setLayoutParams, so a layout pass is
        // requested in a later message.
        if (lp != null && lp.height != height) {
            lp.height = height;
            post(new Runnable() {
                @Override
                public void run() {
                    requestLayout();
                }
            });
        }
    }
}
