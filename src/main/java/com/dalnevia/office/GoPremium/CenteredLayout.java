/*
 * Sets the layout's width to a fraction of the screen width before measuring its children. The
 * constructors read the screen size class once: xlarge, normal or smaller, or in between. Each
 * measure pass reads display metrics again through the hosting activity. The fraction depends on
 * the size class and on whether the screen is wider than tall. If the metrics cannot be read, the
 * layout measures normally.
 */
package com.dalnevia.office.GoPremium;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.LinearLayout;

import com.dalnevia.android.ui.ViewUtils;

import java.lang.ref.WeakReference;

public class CenteredLayout extends LinearLayout
{
    private int screenWidth = 0;
    private int screenHeight = 0;
    private DisplayMetrics displayMetrics = new DisplayMetrics();
    /**
     * A cleared reference makes getScreenSize report width 0, so measuring falls back to the
     * default.
     */
    private WeakReference<Context> contextRef = null;

    private boolean isXLarge = false;
    private boolean isSmallScreen = false;

    public CenteredLayout(Context context)
    {
        super(context);
        configureFromContext(context);
    }

    public CenteredLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        configureFromContext(context);
    }

    public CenteredLayout(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        configureFromContext(context);
    }

    private void configureFromContext(Context context)
    {
        contextRef = new WeakReference<Context>(context);

        Configuration conf = context.getResources().getConfiguration();

        // Sizes up to normal count as small, xlarge is flagged separately, and large is neither.
        isSmallScreen = false;
        if ((conf.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE)
        {
            isXLarge = true;
        }
        else
        {
            isXLarge = false;
            if ((conf.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) <= Configuration.SCREENLAYOUT_SIZE_NORMAL)
                isSmallScreen = true;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        getScreenSize();

        if (screenWidth == 0)
        {
            // screen size unknown: fall back to the default measurement
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        int newWidth;
        if (isXLarge)
        {
            // Example: an xlarge screen 1920 wide in landscape gives 5*1920/9 = 1066; 1200 wide in
            // portrait gives 11*1200/15 = 880.
            if (screenWidth > screenHeight)
                newWidth = (5 * screenWidth) / 9;
            else
                newWidth = (11 * screenWidth) / 15;
        }
        else
        {
            if (isSmallScreen)
            {
                // A small screen 1080 wide in landscape gives 720, and portrait keeps the full
                // width; a square screen counts as portrait.
                if (screenWidth > screenHeight)
                    newWidth = (2 * screenWidth) / 3;
                else
                    newWidth = screenWidth;
            }
            else
            {
                // Large landscape 1400 gives 4*1400/7 = 800; portrait 1040 gives 11*1040/13 = 880.
                if (screenWidth > screenHeight)
                    newWidth = (4 * screenWidth) / 7;
                else
                    newWidth = (11 * screenWidth) / 13;
            }
        }

        // Only the width size is replaced; the parent's width mode and the whole height spec pass
        // through unchanged.
        super.onMeasure(MeasureSpec.makeMeasureSpec(newWidth, MeasureSpec.getMode(widthMeasureSpec)), heightMeasureSpec);
    }

    private void getScreenSize()
    {
        try
        {
            // Resetting first means any early return or exception leaves width 0, which onMeasure
            // treats as unknown.
            screenWidth = 0;
            screenHeight = 0;

            Context context = contextRef == null ? null : contextRef.get();
            if (context == null)
                return;

            Activity activity = ViewUtils.getActivity(context);
            if (activity == null)
                return;

            // Metrics come from the activity's default display, so the fraction is taken of the
            // screen, not of the parent view.
            activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            screenHeight = displayMetrics.heightPixels;
            screenWidth = displayMetrics.widthPixels;
        }
        catch (Throwable t)
        {
            screenWidth = 0;
            screenHeight = 0;
        }
    }
}
