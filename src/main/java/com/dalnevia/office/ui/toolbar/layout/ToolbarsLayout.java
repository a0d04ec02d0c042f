package com.dalnevia.office.ui.toolbar.layout;

import android.view.View;

import com.dalnevia.android.ui.ToolbarHost;
import com.dalnevia.office.ui.TwoRowFragment;

/**
 * The heights of the bars over and under an editor's content, and what of the content shows
 * between them.
 */
public class ToolbarsLayout
{
    private final TwoRowFragment fragment;

    public ToolbarsLayout(TwoRowFragment fragment)
    {
        this.fragment = fragment;
    }

    /** The toolbar over the content, opened or closed. */
    public int getTopBarsHeight()
    {
        ToolbarHost host = fragment.getScrollDecorator();
        if (host == null)
            return 0;
        return host.isOpened() ? host.getTwoRowToolbarOpenedHeight() : host.getTwoRowToolbarClosedHeight();
    }

    public int getBottomBarsHeight()
    {
        View bottom = fragment.getToolbarBottomView();
        return bottom != null && bottom.getVisibility() == View.VISIBLE ? bottom.getHeight() : 0;
    }

    public int getBarsHeight()
    {
        return getTopBarsHeight() + getBottomBarsHeight();
    }

    /** The content's height that shows: all of it in full screen, else without the bars (withBars: with them). */
    public int getVisibleHeight(boolean withBars)
    {
        View content = fragment.getView();
        int height = content != null ? content.getHeight() : 0;
        return withBars ? height : Math.max(0, height - getBarsHeight());
    }
}
