/*
 * Passes scroll start and finish events to each listener in its list, in the order they were
 * added; being a StateListener itself, it can be registered anywhere a single one is expected.
 */
package com.dalnevia.android.ui.tworowsmenu;

import com.dalnevia.android.ui.ListenerRegistry;

import java.util.ArrayList;
import java.util.List;

/**
 * A scroll listener that passes the events on to the listeners in its list.
 */
public class ListenerList implements ListenerRegistry.StateListener
{
    private final List<ListenerRegistry.StateListener> listeners;

    public ListenerList()
    {
        this(new ArrayList<ListenerRegistry.StateListener>());
    }

    public ListenerList(List<ListenerRegistry.StateListener> listeners)
    {
        this.listeners = listeners;
    }

    public final void add(ListenerRegistry.StateListener listener)
    {
        // contains compares with equals, so a listener already in the list is not added twice and
        // hears each event once.
        if (!listeners.contains(listener))
            listeners.add(listener);
    }

    public final void remove(ListenerRegistry.StateListener listener)
    {
        listeners.remove(listener);
    }

    @Override
    public void onScrollStarted()
    {
        // The loop walks a copy, so a listener that adds or removes listeners while being told
        // does not disturb this pass.
        for (ListenerRegistry.StateListener l : new ArrayList<ListenerRegistry.StateListener>(listeners))
            l.onScrollStarted();
    }

    @Override
    public void onScrollFinished()
    {
        for (ListenerRegistry.StateListener l : new ArrayList<ListenerRegistry.StateListener>(listeners))
            l.onScrollFinished();
    }
}
