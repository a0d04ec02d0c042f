package com.dalnevia.android.ui;

/**
 * Hides and shows the system bars while the editor's bars scroll away (full screen reading).
 */
public interface SystemUiVisibilityManager
{
    void hideSystemUi();

    void showSystemUi();
}
