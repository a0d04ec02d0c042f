package com.dalnevia.android.ui.tworowsmenu;

/**
 * Hides the two-row toolbar's items when the user works elsewhere: a touch outside an opened menu
 * closes it.
 */
public interface HideManager
{
    /** Told of a touch on the toolbar's items while a menu of them is open. */
    interface OutsideTouchListener
    {
        void onOutsideTouch();
    }
}
