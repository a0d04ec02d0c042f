package com.dalnevia.android.ui;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the parts of the two-row toolbar (frame, container, rows) in one state: a part that changes
 * its state tells the others.
 */
public class StateChanger
{
    private final List<StateChangeable> parts = new ArrayList<StateChangeable>();

    public final synchronized void register(StateChangeable part)
    {
        if (!parts.contains(part))
            parts.add(part);
    }

    /** Tells every registered part but the source of the new state. */
    public final void changeState(int state, Object source)
    {
        List<StateChangeable> copy;
        synchronized (this) {
            copy = new ArrayList<StateChangeable>(parts);
        }
        for (StateChangeable part : copy)
            if (part != source)
                part.setState(state, source);
    }
}
