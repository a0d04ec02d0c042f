package com.dalnevia.office.exceptions;

import com.dalnevia.libfilemng.PendingOpActivity;

/**
 * Base of the editors' activities: an activity that asks for permissions and runs file
 * operations (PendingOpActivity).
 */
public abstract class ExceptionHandledActivity extends PendingOpActivity
{
    /** Whether the activity's screen may go full screen (the editors say yes). */
    protected boolean allowsFullScreen()
    {
        return false;
    }
}
