package com.dalnevia.android.ui;

import android.content.res.Configuration;

/**
 * Hears the state of the window that shows it: visibility, configuration and display changes.
 */
public interface WindowStateListener
{
    /** The window gained (true) or lost (false) the user's attention. */
    void onVisibilityChanged(boolean visible);

    void onConfigurationUpdated(Configuration config);

    void onDisplayChanged();
}
