package com.dalnevia.android.ui.recyclerview;

/**
 * A layout manager told about Tab and Shift, so focus leaving the list follows the Tab direction.
 */
public interface KeyboardAwareLayoutManager {
    void setTabPressed(boolean pressed);

    void setShiftPressed(boolean pressed);
}
