package com.dalnevia.office.ui.presenter.base;

/**
 * An editor's presenter of its content, told of the host screen's events (TwoRowFragment).
 */
public interface ContentPresenter
{
    void onResume();

    void onDestroy();

    /** The screen shows again after being covered for a while. */
    void onVisibleAgain();

    void onMultiWindowModeChanged(boolean inMultiWindowMode);

    /** An overlay (a child view's action mode) over the content closed. */
    void onOverlayClosed();

    /** Whether the document waits to be synced with its cloud copy. */
    boolean isSyncNeeded();

    void sync();
}
