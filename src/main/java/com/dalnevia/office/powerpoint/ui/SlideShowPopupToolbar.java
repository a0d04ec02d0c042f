package com.dalnevia.office.powerpoint.ui;

/** The slide show's toolbar over the slides: play the animations from the slide shown, tell whether they play. */
public final class SlideShowPopupToolbar
{
    private SlideShowPopupToolbar()
    {
    }

    /** What the toolbar asks of the slide show. */
    public interface Callback
    {
        void playFromCurrent();

        boolean isShowingAnimation();
    }
}
