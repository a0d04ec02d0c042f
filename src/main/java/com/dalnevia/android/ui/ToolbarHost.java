package com.dalnevia.android.ui;

/**
 * A view that hosts the two-row toolbar.
 */
public interface ToolbarHost
{
    /** Told of configuration changes by views such as ConfigurationHandlingLinearLayout. */
    interface ConfigurationChangedListener
    {
        void onConfigurationChanged2();
    }
}
