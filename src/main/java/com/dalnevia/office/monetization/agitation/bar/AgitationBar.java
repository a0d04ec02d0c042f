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
    /** The bar that shows an entry. */
    interface AgitationBarController
        {
        void hideCloseButton();

        void hide();

        Activity getActivity();

        /**
         * Shows the bars' current state again (a bar's message or its end).
         */
        void update();
        }

    void init();

    CharSequence getMessage();

    void onShow();

    void onClick();

    void onDismiss();

    void setAgitationBarController(AgitationBarController controller);

    /** Releases what the entry holds when the bar goes away. */
    void clean();
    }
