package com.dalnevia.android.ui.tworowsmenu;

/**
 * An editor's ribbon as the editor drives it: its tabs (by the ids of their menu items), whether
 * it is open, and its focus for the keyboard.
 */
public interface TwoRowMenuHelper
{
    /** Hears that the user did something with the ribbon. */
    interface ActivityListener
    {
        void onActivity();
    }

    boolean isOpen();

    /** Opens the ribbon on the tab. */
    void openTab(int tabId);

    void selectTab(int tabId);

    /** The tab shown, 0 before any was selected. */
    int getSelectedTab();

    void resetSelection();

    void close();

    boolean isExpanded();

    void collapse();

    /** The keyboard focus goes to the ribbon. */
    void focusMenu();

    /** The items show their states again. */
    void update();

    void setActivityListener(ActivityListener listener);
}
