package com.dalnevia.office.ui;

import android.view.MotionEvent;

public final class InputUtils {
    private InputUtils() {
    }

    /**
     * A press of the secondary (usually right) mouse button.
     */
    public static boolean isSecondaryClick(MotionEvent event) {
        return event.getAction() == MotionEvent.ACTION_DOWN
            && (event.getButtonState() & MotionEvent.BUTTON_SECONDARY) != 0;
    }
}
