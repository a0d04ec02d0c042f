package com.dalnevia.android.ui;

/**
 * A part of the two-row toolbar that has an open/closed state shared with the other parts through
 * a StateChanger.
 */
public interface StateChangeable
{
    void setStateChanger(StateChanger changer);

    /** Another part changed to the state; source is that part. */
    void setState(int state, Object source);
}
