package com.fenlerel.widgets;

import android.view.View;

/**
 * Shows a field's input error in a popup of the screen's own instead of the field's error bubble.
 */
public interface ErrorPopupHandler
{
    /** Shows the error at the field, or hides the popup when error is null. */
    void showError(View field, CharSequence error);
}
