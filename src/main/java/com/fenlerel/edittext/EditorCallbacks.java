package com.fenlerel.edittext;

/** What the text editor tells the views around it. */
public interface EditorCallbacks
{
    /** Hears the text cursor: it blinks on and off while text is edited, and the touch selection moves it. */
    interface CursorListener
    {
        default void onCursorBlink(boolean visible)
        {
        }
    }
}
