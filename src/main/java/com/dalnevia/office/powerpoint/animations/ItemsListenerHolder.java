package com.dalnevia.office.powerpoint.animations;

import android.content.Context;

/**
 * What runs beside the slide show for the user outside its screen: it hears which slide shows and
 * asks the slide show to move.
 */
abstract class ItemsListenerHolder
{
    /** The slide show as the holder controls it. */
    interface Listener
    {
        void onNavigate(int index);

        void onStepDone();

        int getCurrentSlide();

        int getSlideCount();

        String getTitle();

        void setPaused(boolean paused);
    }

    protected final Listener listener;

    ItemsListenerHolder(Listener listener)
    {
        this.listener = listener;
    }

    /** The slide show is about to start. */
    abstract void prepare(Context context);

    abstract void start(Context context);

    abstract void setCurrentSlide(Context context, int index);

    /** The slide show moved to another slide. */
    abstract void notifySlideChanged(Context context);

    abstract void stop(Context context);

    abstract void release(Context context);
}
