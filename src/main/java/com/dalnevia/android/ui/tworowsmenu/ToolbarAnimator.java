package com.dalnevia.android.ui.tworowsmenu;

import android.view.animation.Animation;

/**
 * The two-row toolbar that hosts the items row: it animates the rows in and out and shows the
 * special menu's tooltip.
 */
public interface ToolbarAnimator
{
    /** Shows the text of a special menu (extras: how it shows). */
    void setTooltip(CharSequence text, int extras);

    /** Animates the current row out; the listener hears the end. */
    void animateRemoval(Animation.AnimationListener listener);

    void onRowRemoved();

    /** Brings a new row in, from the right or the left. */
    void animateRow(boolean animate, boolean directionToRight);
}
