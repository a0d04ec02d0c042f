package com.dalnevia.android.ui;

import android.content.res.Configuration;
import android.view.View;

/**
 * Helpers of the two-row toolbar for configurations, views and labels.
 */
public final class ContextUtils
{
    private ContextUtils()
    {
    }

    /** A tablet's configuration (600 dp or more on the smallest side): the toolbar shows tabs. */
    public static boolean isTabletConfiguration(Configuration config)
    {
        return !ViewUtils.isCompact(config)
                && config.smallestScreenWidthDp != Configuration.SMALLEST_SCREEN_WIDTH_DP_UNDEFINED;
    }

    public static boolean isEnabled(View view)
    {
        return view != null && view.isEnabled();
    }

    public static void setEnabled(View view, boolean enabled)
    {
        if (view != null)
            view.setEnabled(enabled);
    }

    /** The label on two lines, broken at the space nearest its middle; as it is without a space. */
    public static CharSequence splitText(CharSequence text)
    {
        String label = text.toString();
        int middle = label.length() / 2;
        int before = label.lastIndexOf(' ', middle);
        int after = label.indexOf(' ', middle);
        int at = before < 0 ? after : after < 0 ? before : (middle - before <= after - middle ? before : after);
        return at < 0 ? label : label.substring(0, at) + "\n" + label.substring(at + 1);
    }

    /** The label cut to length characters, with an ellipsis. */
    public static CharSequence truncateText(CharSequence label, int length)
    {
        return length <= 0 || length >= label.length() ? label : label.subSequence(0, length) + "\u2026";
    }
}
