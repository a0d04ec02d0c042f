package com.dalnevia.office.ui.ribbon.controller;

import android.view.View;

/** The editor's toolbar over its content: how far down it reaches over it. */
public class RibbonController
{
    private final View toolbar;

    public RibbonController(View toolbar)
    {
        this.toolbar = toolbar;
    }

    /** The bottom of the toolbar's visible part over the content (pixels, 0 when it shows none). */
    public int getVisibleBottom()
    {
        if (toolbar == null || !toolbar.isShown())
            return 0;
        return Math.max(0, toolbar.getBottom() + Math.round(toolbar.getTranslationY()));
    }
}
