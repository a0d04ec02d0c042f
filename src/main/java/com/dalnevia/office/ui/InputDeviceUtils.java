package com.dalnevia.office.ui;

import android.view.InputDevice;
import android.view.MotionEvent;

/** What a touch came from. */
public final class InputDeviceUtils
{
    private InputDeviceUtils()
    {
    }

    /** Whether the event comes from a mouse or a touchpad. */
    public static boolean isMouseEvent(MotionEvent event)
    {
        return event != null && (event.isFromSource(InputDevice.SOURCE_MOUSE) || event.isFromSource(InputDevice.SOURCE_TOUCHPAD)
                || event.getToolType(0) == MotionEvent.TOOL_TYPE_MOUSE);
    }
}
