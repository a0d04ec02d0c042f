package com.fenlerel.customUi;

/**
 * The colour pickers' callbacks.
 */
public interface ColorPicker
{
    /** Hears the colour picked in a ColorPickerPopup, or that none was (automatic, no fill). */
    interface OnColorSelectedListener
    {
        void setColor(int color);

        void reset();
    }
}
