package com.dalnevia.android.ui;

import android.content.Context;
import android.support.v7.widget.AppCompatImageButton;
import android.support.v7.widget.TooltipCompat;
import android.util.AttributeSet;

/**
 * An image button whose description shows as a tooltip when it is long pressed or hovered.
 */
public class ImageButtonWithTooltip extends AppCompatImageButton
{
    public ImageButtonWithTooltip(Context context)
    {
        super(context);
    }

    public ImageButtonWithTooltip(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    public void setContentDescription(CharSequence description)
    {
        super.setContentDescription(description);
        TooltipCompat.setTooltipText(this, description);
    }
}
