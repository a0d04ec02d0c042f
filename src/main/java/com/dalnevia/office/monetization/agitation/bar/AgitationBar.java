package com.dalnevia.office.monetization.agitation.bar;

import android.app.Activity;

import com.dalnevia.office.monetization.AgitationBarEntry;

/**
 * An entry of the agitation bar (the banner above the file lists): it is set up by init(), tells
 * the bar its message, and hears when it is shown, clicked or dismissed. The bar that shows it is
 * its controller.
 */
public interface AgitationBar extends AgitationBarEntry
    {
    /** The bar that shows an entry (BanderolLinearLayout). */
    interface AgitationBarController
        {
        /** Hides the bar for good (its close button, or the entry once acted on). */
        void dismiss();

        /** The entry is shown without its close button. */
        void showControls();

        /** The close button comes back once the window loses focus. */
        void setHideOnFocusLoss();

        void setTextColor(int color);

        /** The entry's state changed: the bar asks it again and hides when it is no longer valid. */
        void refreshActiveBar();

        Activity getActivity();
        }

    void init();

    CharSequence getMessage();

    void onShow();

    void onClick();

    void onDismiss();

    void setAgitationBarController(AgitationBarController controller);

    /** Reads the entry's state again (the bar checks its validity after). */
    default void refresh()
        {
        }

    /** Releases what the entry holds when the bar goes away. */
    void clean();
    }
