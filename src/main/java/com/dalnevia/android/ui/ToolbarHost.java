package com.dalnevia.android.ui;

import android.view.View;
import android.view.animation.Animation;

/**
 * The frame that hosts the two-row toolbar over an editor's content (ScrollHideDecorViewAllMode):
 * the bars are opened, closed or hidden, animated or at once, and scroll away with the content.
 */
public interface ToolbarHost
{
    /** Told of configuration changes by views such as ConfigurationHandlingLinearLayout. */
    interface ConfigurationChangedListener
    {
        void onConfigurationChanged2();
    }

    /** Gives the height of the system's navigation bar that the frame keeps free. */
    interface NavigationBarHeightGetter
    {
        int getNavigationBarHeight();
    }

    /** Hears the frame's new state. */
    interface StateChangedListener
    {
        void onStateChanged(int state);
    }

    int getState();

    /** Goes to the state; the listener hears the animation (or its immediate end). */
    void setStateAnimated(int state, Animation.AnimationListener listener, boolean animated, boolean inBackground);

    /** Whether a state change is still running. */
    boolean isStateChangePending();

    void setClosed(boolean animated);

    int getOverlayMode();

    void setOverlayMode(int overlayMode);

    void setToolbarItemsBottomShade(View shade);

    /** Lays the bars out again (e.g. after a panel opened). */
    void refreshLayout();

    boolean isOpened();

    boolean isHidden();

    void setOpened(boolean animated);

    void setHidden(boolean animated);

    /** Back to the state before the bars were hidden. */
    void showPreviousState(boolean animated);

    void setBottomViewVisibleInClosed(boolean visible);

    int getTwoRowToolbarOpenedHeight();

    int getTwoRowToolbarClosedHeight();

    /** The stripe kept free for the status bar. */
    void setStatusbarStripeHeight(int height);

    void hideStatusbarStripe();

    void setOnConfigurationChangedNavigationBarHeightGetter(NavigationBarHeightGetter getter);

    void updateNavigationBarHeight();

    void setOnConfigurationChangedListener(ConfigurationChangedListener listener);

    void setOnStateChangedListener(StateChangedListener listener);

    /** The shade under the toolbar's items. */
    void setToolbarItemsShade(boolean visible, boolean animate);

    void setSystemUIVisibilityManager(SystemUiVisibilityManager manager);

    /** Keeps the bars shown: a pending automatic hide is dropped. */
    void cancelAutoHide();

    /** A snackbar shows over the bottom bars, which make room for it. */
    void setSnackBarVisibility(boolean visible);
}
