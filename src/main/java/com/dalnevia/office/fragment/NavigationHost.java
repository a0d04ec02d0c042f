package com.dalnevia.office.fragment;

import android.app.Activity;
import android.support.v4.app.Fragment;

import com.dalnevia.libfilemng.fragment.LocalSearchEditText;
import com.dalnevia.libfilemng.fragment.base.LongPressMode;

/**
 * The home screen as its fragments see it: the app bar, the bottom navigation, search and a few
 * actions.
 */
public interface NavigationHost {

    Activity getActivity();

    /**
     * With shrink the app bar stops collapsing on scroll; immediate applies it now rather than
     * after the next layout.
     */
    void setAppBarLocked(boolean shrink, boolean immediate);

    void setAppBarLocked(boolean shrink);

    /**
     * The height between the app bar and the bottom navigation.
     */
    int getVisibleContentHeight();

    void setNavigationVisible(boolean visible);

    void onNavigationVisibilityChanged(boolean visible, boolean onlyNav);

    boolean isNavigationHidden();

    LongPressMode getLongPressMode();

    boolean isRootFragment(Fragment fragment);

    Fragment getCurrentFragment();

    LocalSearchEditText getSearchEditText();

    boolean isHomeScreen();

    boolean supportsSearch();

    void openFileBrowser();

    void startGoPremium(String location);

    void refreshCurrentFragment();

    void updatePremiumUi();

    void onError(Throwable error);
}
