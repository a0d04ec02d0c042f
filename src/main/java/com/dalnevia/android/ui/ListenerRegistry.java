package com.dalnevia.android.ui;

/**
 * A view of the two-row toolbar's frame whose scroll and state changes can be listened to; it hands
 * listeners on to a registry above it.
 */
public interface ListenerRegistry
{
    /** Hears the frame scrolling its bars away and back. */
    interface StateListener
    {
        void onScrollStarted();

        void onScrollFinished();
    }

    void addListener(StateListener listener);

    void removeListener(StateListener listener);
}
